/*
 * Tests MainActivity, a WebView screen, under Robolectric. They cover when the page first loads,
 * how intent URLs and page links are routed by host, how the URL survives recreation and a change
 * of server, the error page, the loader, two hidden touch gestures, the file chooser with its
 * permission paths, and the back key. setUp starts AppHost and clears the static
 * overrideCurrentUrl before each test; launch builds the activity with a given intent and can
 * deliver a push token, since the first page load waits for one. Most tests read what was loaded
 * or started from the Robolectric shadows of the WebView and the activity.
 */
package com.cyratec.cyratec;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the tests expect the activity to load when default_server has not been changed;
     * links on this host count as the app's own.
     */
    private static final String SERVER = "https://app-host.example";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void setUp() {
        app = (Application) AppHost.start();
        // The field is static, so it is cleared here to keep a value set by one test out of the
        // next.
        MainActivity.overrideCurrentUrl = null;
    }

    /**
     * Builds and resumes the activity; withToken delivers a push token and idles the main looper
     * so the first page load has already run when launch returns.
     */
    private void launch(Intent intent, boolean withToken) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf((WebView) activity.findViewById(R.id.webView));
        if (withToken) {
            Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebView webView() {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void loadsTheServerOnceThePushTokenArrives() {
        launch(new Intent(app, MainActivity.class), false);
        // Without a token nothing may be loaded yet.
        assertNull(web.getLastLoadedUrl());

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SERVER, web.getLastLoadedUrl());
        // The user agent must end with the token and the app's version marker.
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" Cyratec (Android; token-1; v1.0.a)"));

        // Saving state must also store the current URL under lastUrl in the package-named
        // preferences.
        controller.saveInstanceState(new Bundle());
        assertEquals(SERVER, app.getSharedPreferences(app.getPackageName(), 0).getString("lastUrl", null));
    }

    @Test
    public void opensTheIntentUrlByItsHost() {
        launch(new Intent(app, MainActivity.class).putExtra("url", SERVER + "/messages/7"), false);
        assertEquals(SERVER + "/messages/7", web.getLastLoadedUrl());

        // The pause and resume around newIntent follow the order a foreground activity sees; a
        // foreign host must open ExternalWebview with the URL in passedURL.
        controller.pause().newIntent(new Intent(app, MainActivity.class).putExtra("url", "https://news.example/story")).resume();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalWebview.class.getName(), external.getComponent().getClassName());
        assertEquals("https://news.example/story", external.getStringExtra("passedURL"));
        // Only one activity may have been started for that intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recreatedScreenShowsThePageItShowed() {
        launch(new Intent(app, MainActivity.class), true);
        // loadUrl alone only records the load, so the entry is also pushed into the shadow history
        // that getUrl reads.
        webView().loadUrl(SERVER + "/threads/55");
        web.pushEntryToHistory(SERVER + "/threads/55");

        // After recreation both the stored lastUrl and the new WebView must show the page.
        controller.recreate();

        assertEquals(SERVER + "/threads/55", app.getSharedPreferences(app.getPackageName(), 0).getString("lastUrl", null));
        assertEquals(SERVER + "/threads/55", ((WebView) controller.get().findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void resumeAfterTheServerChangedLoadsItsLogin() {
        launch(new Intent(app, MainActivity.class), true);
        // A new default_server makes the next resume load its /login page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_server", "https://eu.app-host.example").commit();

        controller.pause().resume();
        assertEquals("https://eu.app-host.example/login", web.getLastLoadedUrl());

        // Once the page is on the new server, a further resume must load nothing new, so the last
        // loaded URL stays /feed.
        webView().loadUrl("https://eu.app-host.example/feed");
        controller.pause().resume();
        assertEquals("https://eu.app-host.example/feed", web.getLastLoadedUrl());
    }

    @Test
    public void webClientRoutesEachKindOfLink() {
        launch(new Intent(app, MainActivity.class), true);
        WebViewClient client = web.getWebViewClient();

        // An own-server link with source=extnn returns true and opens an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(), SERVER + "/out?source=extnn"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        client.shouldOverrideUrlLoading(webView(), "https://other.example/page");
        assertEquals("https://other.example/page", shadowOf(activity).getNextStartedActivity().getStringExtra("passedURL"));
        // A foreign URL that has the own host name only in its path and query is still sent to
        // ExternalWebview, so routing goes by host and not by substring.
        client.shouldOverrideUrlLoading(webView(), "https://other.example/app-host.example?from=app-host.example");
        assertEquals("https://other.example/app-host.example?from=app-host.example", shadowOf(activity).getNextStartedActivity().getStringExtra("passedURL"));

        // getMedia.php on the own server is opened in ExternalWebview too.
        client.shouldOverrideUrlLoading(webView(), SERVER + "/api/getMedia.php?id=4");
        assertEquals(ExternalWebview.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A plain own-server link returns true, is loaded in the same WebView, and starts no
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView(), SERVER + "/feed"));
        assertEquals(SERVER + "/feed", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsTheErrorPageWithTheUrlEscaped() {
        launch(new Intent(app, MainActivity.class), true);

        // The failing URL carries HTML tags to check that they are escaped in the error page.
        web.getWebViewClient().onReceivedError(webView(), -2, "host lookup", SERVER + "/<b>x</b>");

        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(SERVER + "/&lt;b&gt;x&lt;/b&gt;"));
        // The placeholder in the error template must have been replaced.
        assertTrue(!page.contains("$FAILING_URL$"));
    }

    @Test
    public void pageEndHidesTheLoader() {
        launch(new Intent(app, MainActivity.class), true);

        web.getWebViewClient().onPageFinished(webView(), SERVER + "/home");
        // Idling runs any posted work before the loader views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.avi).getVisibility());
        // The finished URL is stored in overrideCurrentUrl, which the reload gesture reads.
        assertEquals(SERVER + "/home", MainActivity.overrideCurrentUrl);
    }

    /**
     * Builds one event with a pointer per y value; pointer i has id i and x equal to 100 plus 50
     * times i, so two values give pointers at x 100 and 150. Down time and event time are both the
     * current uptime, with pointer precision 1 and every other flag 0.
     */
    private static MotionEvent touch(int action, float... ys) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * 50;
            coords[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, ys.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void sixQuickTapsOpenTheSettingsWhoseServerTheAppReads() {
        launch(new Intent(app, MainActivity.class), true);
        View bottom = activity.findViewById(R.id.bottomView);
        // Six down and up pairs at y 500, all sent without any time passing, make the quick taps
        // that must start SettingsActivity.
        for (int i = 0; i < 6; i++) {
            bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
            bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500));
        }

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((EditTextPreference) screen.findPreference("default_server")).setText("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", MainActivity.getDefaults("default_server", app));
    }

    @Test
    public void twoFingerSwipeDownFromTheTopReloads() {
        launch(new Intent(app, MainActivity.class), true);
        View bottom = activity.findViewById(R.id.bottomView);
        // The gesture must load this URL and then clear the field to an empty string.
        MainActivity.overrideCurrentUrl = SERVER + "/override";

        bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
        // The second finger goes down as pointer index 1; both fingers then move from y 60 to y
        // 420, a 360 pixel swipe down, and the second lifts.
        bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60));
        bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 420, 420));
        bottom.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 420, 420));

        assertEquals(SERVER + "/override", web.getLastLoadedUrl());
        assertEquals("", MainActivity.overrideCurrentUrl);
    }

    /**
     * Opens the page's file chooser with a callback that stores what the page would get; an item
     * of 0 or more clicks that row in the menu dialog, and -1 leaves the dialog open.
     */
    private AtomicReference<Uri[]> chooseUpload(int item) {
        final AtomicReference<Uri[]> result = new AtomicReference<>();
        web.getWebChromeClient().onShowFileChooser(webView(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                result.set(value);
            }
        }, null);
        if (item >= 0) {
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = menu.findViewById(R.id.mylistview);
            // The row view comes from the list's adapter, and both position and id are the item
            // number.
            list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        }
        return result;
    }

    @Test
    public void chosenFileIsHandedToThePage() throws ReflectiveOperationException {
        launch(new Intent(app, MainActivity.class), true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AtomicReference<Uri[]> result = chooseUpload(0);

        // The chooser intent wraps an ACTION_GET_CONTENT intent, and the picked URI must reach the
        // callback as a one-element array.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/file/12");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, result.get());

        // a web view before Android 5 calls the hidden openFileChooser
        final AtomicReference<Uri> legacy = new AtomicReference<>();
        WebChromeClient chrome = web.getWebChromeClient();
        // openFileChooser is not part of the public WebChromeClient API, so the one-argument form
        // is found and called by reflection; the single URI must reach the legacy callback.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, (ValueCallback<Uri>) legacy::set);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, legacy.get());
    }

    @Test
    public void takingAPictureAsksTheCameraToWriteToTheFileProvider() {
        launch(new Intent(app, MainActivity.class), true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        // Row 1 of the menu is the camera; its capture intent must name an output URI under the
        // file provider's authority with a file name starting with JPEG_.
        chooseUpload(1);

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyratec.cyratec.provider", output.getAuthority());
        assertTrue(output.getLastPathSegment().startsWith("JPEG_"));
    }

    @Test
    public void cancelDenialAndNeverAskAgainHandThePageNothing() {
        launch(new Intent(app, MainActivity.class), true);
        String[] files = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        AtomicReference<Uri[]> cancelled = chooseUpload(-1);
        // Cancelling the menu must hand the page an empty array, not null.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cancelled.get().length);

        // With a rationale due, row 0 shows an explanation whose positive button requests both
        // file permissions; a denial answered with request code 1 must give an empty array.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(files[0], true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(files[1], true);
        AtomicReference<Uri[]> refused = chooseUpload(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(files, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, files, denied);
        assertEquals(0, refused.get().length);

        // With no rationale due, as after choosing never ask again, a fresh screen goes straight
        // to the request, and a denial still gives an empty array.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(files[0], false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(files[1], false);
        launch(new Intent(app, MainActivity.class), true);
        AtomicReference<Uri[]> never = chooseUpload(0);
        activity.onRequestPermissionsResult(1, files, denied);
        assertEquals(0, never.get().length);
    }

    @Test
    public void backKeyAsksThePage() {
        launch(new Intent(app, MainActivity.class), true);

        activity.onBackPressed();

        // The back key must be passed to the page as a call to its onBackPressed function.
        assertEquals("onBackPressed()", web.getLastEvaluatedJavascript());
    }
}
