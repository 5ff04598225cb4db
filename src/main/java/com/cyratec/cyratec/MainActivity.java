/*
 * Hosts the app's web front end in a full-screen WebView and decides what it shows. The start page
 * is a "url" notification extra, the saved last page, or the default_server preference. A reminder
 * toast repeats every 8 seconds until the first page finishes. Links are routed by host: in-app
 * pages stay in the WebView, while external links and media go to ExternalWebview or other apps. A
 * page's file-upload request flows through a chooser dialog, a PermissionUtils check and a picker
 * or camera intent, and onActivityResult hands the result to the pending WebView callback. That
 * flow relies on the showCamera and showFileChooser flags and the two upload callback fields.
 */
package com.cyratec.cyratec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.wang.avi.AVLoadingIndicatorView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gotev.uploadservice.UploadService;

import org.apache.commons.io.IOUtils;

/**
 * PermissionUtils reports back through the four PermissionResultCallback methods at the end of the
 * class; onRequestPermissionsResult only forwards the system's answer to it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {
    /**
     * Every check_permission call in this class passes this same code. The callbacks ignore the
     * code they receive and act on showCamera and showFileChooser instead.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * When non-empty, loadWebView sends a POST with the body "content=" plus this value instead of
     * a GET. onSaveInstanceState empties it again.
     */
    String contentPostVar;

    /**
     * Camera capture needs both storage permissions plus CAMERA. The file picker needs only the
     * two storage permissions.
     */
    ArrayList<String> allPermissions = new ArrayList<>();
    ArrayList<String> fileAccessPermission = new ArrayList<>();

    PermissionUtils permissionUtils;

    WebView view;

    /**
     * Read once when the activity is constructed and may still be null. In that case
     * launchMainMethod waits for tokenReceiver to supply it. The value ends up in the WebView user
     * agent.
     */
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

    /**
     * Action of the NotificationCancelReceiver registered in onCreate and unregistered in
     * onDestroy.
     */
    private static final String DISMISS_ACTION = "DISMISS_ACTION";

    private BroadcastReceiver mReceiver;

    private String notificationURL;
    private boolean hasNewToken;

    private static final String TAG = "MainActivity";
    private final int requestCode = 20;
    /**
     * Callback from the older openFileChooser overloads, taking a single Uri. While it is
     * non-null, dispatchFileChooserIntent requests FILECHOOSER_RESULTCODE so onActivityResult
     * answers this callback rather than the array one.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Set by the upload dialogs before the permission check. PermissionGranted reads it, and all
     * four permission callbacks reset it.
     */
    private boolean showCamera;

    private boolean showFileChooser;
    /**
     * Absolute path of the file created for the camera to write into. onActivityResult reads it
     * again under request code 4000.
     */
    private String mCurrentPhotoPath;

    /**
     * Callback from onShowFileChooser, taking an array of Uris. Each result path answers it once
     * and then sets it to null, and an empty array signals that nothing was chosen.
     */
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;
    /**
     * Activity result codes 1 and 2 route onActivityResult to the legacy or the array callback.
     * They are separate from permission request codes, which arrive through
     * onRequestPermissionsResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    /**
     * Request code for the draw-over-other-apps settings screen; onActivityResult checks it only
     * on API 23 and later.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    private static final String UPLOAD_URL = "https://www.app-host.example";
    /**
     * Row 0 opens the file picker and row 1 the camera. onClick compares the tapped item's text
     * with these entries, so reordering the array swaps the actions.
     */
    private static CharSequence[] items = {"Select File", "Take a Picture"};

    ImageView progressView;

    AlertDialog.Builder alertDialog;

    View bv;

    Button mAddChatHeadButton;

    /**
     * onPageFinished sets this to the last finished URL. A two-finger swipe-down loads it once and
     * then empties it, so the next swipe reloads whatever view.getUrl() reports.
     */
    public static String overrideCurrentUrl;

    /**
     * Delay in milliseconds between runs of mStatusChecker.
     */
    private int mInterval = 8000;
    Handler hUpdate;

    /**
     * Lets the first, immediate run of mStatusChecker pass without a toast. Every later run shows
     * the waiting toast.
     */
    private boolean isFirstPass;

    private String shareImagePath;
    SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Snapshot of default_server, compared in onResume to detect a server changed in
     * SettingsActivity.
     */
    private String originalDefaultServer;

    /**
     * Runs the checker once, synchronously on the calling thread; the checker then keeps
     * rescheduling itself through hUpdate. hUpdate must be assigned before this is called.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Drops the pending post, which ends the self-rescheduling chain. onPageFinished and
     * showGroupVideoActivity call it.
     */
    void stopRepeatingTask() {
        hUpdate.removeCallbacks(mStatusChecker);
    }

    /**
     * Posting from finally keeps the loop alive even when updateStatus throws. Only
     * removeCallbacks stops it.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            try {
                Log.v(TAG, "MainActivity ##### UPDATE STATUS #####");
                updateStatus();
            } finally {
                // Reschedule even if the update throws an exception
                hUpdate.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    public MainActivity() {
    }

    /**
     * With an 8000 ms interval, the run at 0 ms is silent and runs at 8 s, 16 s and so on each
     * show a toast. This continues until a page finishes loading and stopRepeatingTask runs.
     */
    void updateStatus() {
        if (isFirstPass) {
            isFirstPass = false;
        } else {
            Toast.makeText(this, "Hang on, we're still getting your instance of Cyratec ready for you.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the receiver, layout, preference defaults, permission lists, upload namespace,
        // crash reporting, WebView bridge and touch overlay, in that order. The reminder loop
        // starts last, just before launchMainMethod picks the first page.
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(DISMISS_ACTION);
        mReceiver = new NotificationCancelReceiver();
        // Registration here is matched by unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);

        Log.v(TAG, "MainActivity ##### MAIN ON CREATE!! #####");

        // Must come before setContentView; a window feature cannot be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        ConstraintLayout mLayout = findViewById(R.id.mainLayout);
        mLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        // Logs every default-preference entry with its key. A value of a type not tested below
        // leaves value empty, so only the prefix is logged.
        Map<String, ?> keys = PreferenceManager.getDefaultSharedPreferences(this).getAll();
        String defValue = "";
        Log.v(TAG, "MainActivity ##### PREFERENCES:  #####");
        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            Object pref = entry.getValue();
            String value = defValue;

            if(pref instanceof Boolean){
                value = entry.getKey() + " : " + ((Boolean)pref).booleanValue();
            }
            if(pref instanceof Float){
                value = entry.getKey() + " : "  + ((Float)pref).floatValue();
            }
            if(pref instanceof Integer){
                value = entry.getKey() + " : "  + ((Integer)pref).intValue();
            }
            if(pref instanceof Long){
                value = entry.getKey() + " : "  + ((Long)pref).longValue();
            }
            if(pref instanceof String){
                value = entry.getKey() + " : "  + ((String)pref);

            }
            if(pref instanceof Set<?>){
                value = entry.getKey() + " : "  + ((Set<String>)pref);
            }

            Log.v(TAG, "MainActivity ##### " + value);
        }

        // Writes the XML defaults only on the first run, because readAgain is false. It has to run
        // before getDefaults so that default_server exists on a fresh install.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        originalDefaultServer = getDefaults("default_server", getApplicationContext());

        permissionUtils = new PermissionUtils(this);

        fileAccessPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fileAccessPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        allPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        allPermissions.add(Manifest.permission.CAMERA);

        // Set before any upload can start, so the upload library's events use the package name as
        // their namespace.
        UploadService.NAMESPACE = "com.cyratec.cyratec";

        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build());

        Log.d(TAG, "++ SETUP VIEW WITH YELLOW BACKGROUND");

        view = findViewById(R.id.webView);
        WebAppInterface ai = new WebAppInterface(this);
        // Pages can call WebAppInterface methods through a JavaScript object named Android.
        view.addJavascriptInterface(ai, "Android");

        // A transparent WebView lets the layout's primary-colour background show through until
        // content draws.
        view.setBackgroundColor(Color.TRANSPARENT);

        // The bottom view lies over the WebView and receives the touches itself. The listener
        // below forwards every event to the WebView first, so the page still responds normally.
        bv = findViewById(R.id.bottomView);

        AVLoadingIndicatorView avi = findViewById(R.id.avi);
        avi.smoothToShow();

        // Recognises two gestures on top of normal WebView touch handling: six quick taps open the
        // settings, and a two-finger swipe down from the top edge reloads the page.
        bv.setOnTouchListener(new View.OnTouchListener() {
            private static final int NONE = 0;
            private static final int SWIPE = 1;
            // Minimum vertical travel in pixels of the first finger for a swipe to count.
            private static final int TRESHOLD = 250;

            private float startY;
            private float startX;
            private float stopY;
            private float stopX;

            private int mode = NONE;

            // The tap counter and the time of the first tap in the current series.
            private int count = 0;
            private long startMillis = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Passes the event to the WebView before any gesture logic, so links and scrolling
                // keep working.
                MainActivity.this.view.onTouchEvent(event);

                // Handle our six tap event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long now = System.currentTimeMillis();
                    // The window is measured from the first tap of a series, not the previous one.
                    // Ups at 0, 200, 400, 600, 800 and 1000 ms reach a count of 6 and open
                    // settings. A sixth up at 1300 ms starts a new series with count 1 instead.
                    if (startMillis == 0 || (now - startMillis) > 1250) {
                        startMillis = now;
                        count = 1;
                    } else
                        count++;

                    // The count must be exactly 6, so a seventh tap in the same window does not
                    // open settings again.
                    if (count == 6) {
                        Log.v(TAG, "MainActivity ##### 6 taps!!! #####");
                        showSettings();
                    }

                    // Every single-finger ACTION_UP returns here, so the ACTION_UP case in the
                    // switch below is never reached.
                    return true;
                }


                // Handle two finger swipe gesture to refresh page.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Log.v(TAG, "MainActivity ##### two fingers down #####");
                        mode = SWIPE;
                        // Index 0 is the first finger; its position is the swipe's starting point.
                        startY = event.getY(0);
                        startX = event.getX(0);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    // Lifting either finger ends the gesture. stopX and stopY hold the last
                    // ACTION_MOVE position recorded while in swipe mode.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        Log.v(TAG, "MainActivity ##### START Y: " + startY + " #####");
                        Log.v(TAG, "MainActivity ##### START X: " + startX + " #####");
                        Log.v(TAG, "MainActivity ##### END X: " + stopX + " #####");
                        Log.v(TAG, "MainActivity ##### X TRAVEL: " + (startX - stopX) + " #####");

                        // The swipe must start within 170 px of the top. Horizontal drift startX -
                        // stopX must lie between -65 and 40, and vertical travel must exceed 250.
                        // Example: startY 100, stopY 400, startX 500, stopX 480 gives a drift of
                        // 20 and travel of 300, so it passes.
                        if (startY < 170 && !((startX - stopX) > 40) && !((startX - stopX) < -65) && Math.abs(startY - stopY) > TRESHOLD) {
                            // Only a downward swipe reloads, where stopY is at least startY; an
                            // upward swipe that passed the checks above does nothing.
                            if (!(startY > stopY)) {
                                Log.v(TAG, "MainActivity ##### SWIPE DOWN #####");

                                //Bump loading
                                Log.v(TAG, "MainActivity ### +++ ON REFRESH! ++++");

                                Animation animScale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_down);
                                animScale.setRepeatMode(Animation.REVERSE);
                                // Four reverse repeats make a short pulse, unlike the endless
                                // pulse used while the first page loads.
                                animScale.setRepeatCount(4);

                                progressView.startAnimation(animScale);
                                progressView.setVisibility(View.VISIBLE);

                                // A URL recorded by onPageFinished is used once. After that the
                                // swipe reloads the WebView's current URL.
                                if (overrideCurrentUrl == null || overrideCurrentUrl.isEmpty()) {
                                    //Refresh current page
                                    MainActivity.this.view.loadUrl(MainActivity.this.view.getUrl());

                                } else {
                                    MainActivity.this.view.loadUrl(overrideCurrentUrl);
                                    overrideCurrentUrl = "";
                                }


                            }

                            Log.v(TAG, "MainActivity ##### RELEASED SECOND FINGER #####");
                        }
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positions are recorded only after a second finger is down, so
                        // single-finger drags leave stopX and stopY unchanged.
                        if (mode == SWIPE) { //Only in swipe mode can we go further
                            stopY = event.getY(0);
                            stopX = event.getX(0);
                        }
                }

                // Consumes every event; the WebView already received it through the explicit
                // forward above.
                return true;
            }
        });

        Log.v(TAG, "MainActivity ##### onCreate Fired #####");

        progressView = findViewById(R.id.imageView);
        Animation animScale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_down);
        animScale.setRepeatMode(Animation.REVERSE);
        // The pulse repeats until onPageFinished clears the animation and hides the view.
        animScale.setRepeatCount(Animation.INFINITE);
        progressView.startAnimation(animScale);
        progressView.setVisibility(View.VISIBLE);

        // Set before startRepeatingTask, whose synchronous first run reads it.
        isFirstPass = true;
        hUpdate = new Handler();
        startRepeatingTask();

        Log.v(TAG, "MainActivity ####### RECEIVED ACTION: " + getIntent().getAction() + " ########");
        // Picks and loads the first page. It runs after the reminder loop has started, so the loop
        // is already ticking when the load begins.
        launchMainMethod(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one onResume reads next. The "url" extra is removed
        // below after it is opened, so the onResume that follows does not open it a second time.
        setIntent(intent);

        Bundle extras = getIntent().getExtras(); // Get Bundle that came from intent

        Log.v(TAG, "MainActivity ####################################");
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log.d(TAG, String.format("%s %s (%s)", key,
                        value, value == null ? null : value.getClass().getName()));
            }
            // Only a String under "url" triggers navigation; any other extras are just logged.
            if (extras.getString("url") != null) {

                notificationURL = extras.getString("url");
                Log.d(TAG, "##### HAS A TOKEN #####");
                openNotificationUrl(notificationURL);
                getIntent().removeExtra("url");
            }
        } else {
            Log.d(TAG, "##### EXTRAS: " + extras + " #####");
        }
    }

    /**
     * Returns true only for http or https URLs. The host must equal the built-in app domain, end
     * with "." plus that domain, or match the host of the default_server preference. Null input,
     * or a URL with no scheme or host, returns false.
     */
    private boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
            return false;
        }
        // Lower-casing makes the comparison case-insensitive. The leading dot in endsWith requires
        // a real subdomain boundary, so a host that merely ends with the domain's letters does not
        // match.
        host = host.toLowerCase();
        if (host.equals("app-host.example") || host.endsWith(".app-host.example")) {
            return true;
        }
        // Only the host of default_server is compared; its scheme, port and path play no part.
        String defaultServer = getDefaults("default_server", getApplicationContext());
        if (defaultServer != null) {
            String defaultHost = Uri.parse(defaultServer).getHost();
            return defaultHost != null && defaultHost.equalsIgnoreCase(host);
        }
        return false;
    }

    /**
     * Returns true when the URL was loaded in the main WebView. It returns false when the URL was
     * handed to ExternalWebview, in which case the main view keeps or still needs its own page.
     */
    private boolean openNotificationUrl(String url) {
        if (isAppUrl(url)) {
            loadWebView(url);
            return true;
        }
        Intent intent = new Intent(getApplicationContext(), ExternalWebview.class);
        intent.putExtra("passedURL", url);
        startActivity(intent);
        return false;
    }

    @Override
    protected void onResume() {
        // A default_server changed while the activity was paused, for example in SettingsActivity,
        // reloads that server's /login page. TextUtils.equals treats two nulls as equal.
        super.onResume();
        Context parentContext = getApplicationContext();
        Log.v(TAG, "MainActivity ####### ON RESUME ########");
        String url = MainActivity.getDefaults("default_server", parentContext);

        if (!TextUtils.equals(originalDefaultServer, url)) {
            view.loadUrl(url + "/login");
            originalDefaultServer = url;
        }

        Bundle extras = getIntent().getExtras(); // Get Bundle that came from intent

        Log.v(TAG, "MainActivity ####################################");
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log.d(TAG, String.format("%s %s (%s)", key,
                        value, value == null ? null : value.getClass().getName()));
            }
            if (extras.getString("url") != null) {

                notificationURL = extras.getString("url");
                Log.d(TAG, "##### HAS A TOKEN #####");
                openNotificationUrl(notificationURL);
                // Removing the extra keeps later resumes from reopening the same notification URL.
                getIntent().removeExtra("url");
            }
        } else {
            Log.d(TAG, "##### EXTRAS: " + extras + " #####");
        }
    }

    public void showSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    public void showGroupVideoActivity() {
        // Stops the reminder toasts before leaving for the video screen.
        stopRepeatingTask();
        Intent i = new Intent(this, GroupVideoActivity.class);
        startActivity(i);
    }

    void launchMainMethod(Bundle savedInstanceState) {
        Log.v(TAG, "MainActivity ####### REFRESHED TOKEN: " + refreshedToken + " ########");
        // Without a token the WebView is not loaded here. forceCookieReset waits for
        // tokenReceiver, which loads the default server once a token arrives.
        if (refreshedToken == null) {
            Toast.makeText(this, "Need to Request Token", Toast.LENGTH_SHORT).show();
            forceCookieReset();
        } else {

            Bundle extras = getIntent().getExtras(); // Get Bundle that came from intent

            Log.v(TAG, "MainActivity ####################################");
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    Log.d(TAG, String.format("%s %s (%s)", key,
                            value, value == null ? null : value.getClass().getName()));
                }
                if (extras.getString("url") != null) {

                    notificationURL = extras.getString("url");
                    Log.d(TAG, "##### HAS A TOKEN #####");
                    // Removed before opening, so the onResume that follows onCreate does not open
                    // it again.
                    getIntent().removeExtra("url");
                    // Returns only when the URL was loaded in-app. For an external URL it falls
                    // through, so the main WebView still loads a page behind ExternalWebview.
                    if (openNotificationUrl(notificationURL)) {
                        return;
                    }
                }
            }

            Context parentContext = getApplicationContext();
            // lastUrl lives in a preferences file named after the package, separate from the
            // default preferences that hold default_server. onSaveInstanceState writes it.
            String lastURL = parentContext.getApplicationContext().getSharedPreferences(parentContext.getPackageName(), MODE_PRIVATE).getString("lastUrl", "");

            String defaultURL = MainActivity.getDefaults("default_server", parentContext);

            //No notification URL, so load the default server or the last page
            Log.d(TAG, "##### LAST URL: " + lastURL + " #####");
            // A fresh start loads the default server. A recreated activity loads the saved last
            // page, and onRestoreInstanceState later restores the WebView's own state on top.
            if (savedInstanceState == null) {
                loadWebView(defaultURL);
            } else {
                loadWebView(lastURL);
            }
        }
    }

    private void initializeView() {
    }

    private String getPath(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();

        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media._ID + "=?", new String[]{document_id}, null);
        String path = "";
        try {
            cursor.moveToFirst();
            path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
        } catch (Exception ex) {
            Log.d(TAG, "##### Exception: " + ex + " #####");
        }
        return path;
    }

    /**
     * Queries the DATA column for the given content URI and returns the first row's value.
     * getColumnIndexOrThrow throws IllegalArgumentException when the provider has no such column.
     * The finally block closes the cursor on every path.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void forceCookieReset() {
        // Registers for the local "tokenReceiver" broadcast and clears every WebView cookie, so no
        // earlier server session is reused while the token is missing.
        hasNewToken = false;
        Log.d(TAG, "##### HAVE NO TOKEN #####");

        // Matched by the unregisterReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));

        if (refreshedToken == null) {
            CookieManager cookieManager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later cookie removal is asynchronous and reports through the
                // callback; older versions use the synchronous call below.
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        Log.d(TAG, "Cookie removed: " + aBoolean);
                    }
                });
            } else {
                cookieManager.removeAllCookie();
            }
        } else {
            Log.d(TAG, "##### TOKEN IS NOT NULL: " + refreshedToken + " #####");
        }
    }

    /**
     * Expects the new token in the "token" extra; a broadcast without it changes nothing. Because
     * loadWebView has not run in the no-token path, the first user-agent suffix it writes contains
     * this token.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(MainActivity.this, "Received Token", Toast.LENGTH_SHORT).show();
            Log.v(TAG, "MainActivity ### RECEIVED TOKEN BROADCAST - " + refreshedToken);

            String newToken = intent.getStringExtra("token");
            String url = MainActivity.getDefaults("default_server", context);

            if (newToken != null) {
                refreshedToken = newToken;
                Log.v(TAG, "MainActivity ####################################");
                Log.v(TAG, "MainActivity ### NOTIFICATION TOKEN " + refreshedToken );
                Log.v(TAG, "MainActivity ####################################");
                loadWebView(url);
            }
        }
    };

    /**
     * Each call installs a new WebViewClient and WebChromeClient and reapplies the settings before
     * loading. The user agent gains a suffix of the form "(Android; <token>; v<versionName>.a)".
     * For token abc and versionName 2.3 it ends "(Android; abc; v2.3.a)".
     */
    void loadWebView(String url) {
        Log.v(TAG, "MainActivity ### +++ LOADING URL:" + url + " ++++");

        view.setWebViewClient(new myWebClient());
        Log.v(TAG, "MainActivity ##### LOAD URL=" + url + "#####");

        WebSettings webViewSettings = view.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSupportZoom(false);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setAllowFileAccessFromFileURLs(true);
        webViewSettings.setAllowUniversalAccessFromFileURLs(true);
        webViewSettings.setAllowContentAccess(true);

        // The marker check keeps repeated calls from appending the suffix twice. Once written, the
        // suffix and its token stay as first set.
        if (!webViewSettings.getUserAgentString().contains("Cyratec (Android;")) {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(
                        this.getPackageName(), 0);
                String appVersion = "v" + info.versionName + ".a";

                webViewSettings.setUserAgentString(webViewSettings.getUserAgentString() + " Cyratec (Android; " + refreshedToken + "; " + appVersion + ")");
                Log.v(TAG, "MainActivity ##### USER AGENT=" + webViewSettings.getUserAgentString() + "#####");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The three openFileChooser overloads are the hidden hooks older WebViews call, and all go
        // to the single-Uri dialog. onShowFileChooser serves API 21 and later. Returning true
        // there takes ownership of filePathCallback, so every path must answer it exactly once.
        view.setWebChromeClient(new WebChromeClient() {
            // Hidden WebChromeClient methods, for Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                Log.v(TAG, "MainActivity ##### File Chooser 3.0--- #####");
                openFileChooserFunctionality(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.v(TAG, "MainActivity ##### File Chooser 3.0+++ #####");
                openFileChooserFunctionality(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.v(TAG, "MainActivity ##### File Chooser Upload Message:" + uploadMsg + "#####");
                Log.v(TAG, "MainActivity ##### File Chooser Accept Type:" + acceptType + "#####");
                Log.v(TAG, "MainActivity ##### File Chooser Capture:" + capture + "#####");
                openFileChooserFunctionality(uploadMsg);
            }

            // For Android 5.0+
            @SuppressLint("NewApi")
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                Log.v(TAG, "MainActivity ##### 5.0+ File Chooser Upload Message: " + filePathCallback + "#####");
                Log.v(TAG, "MainActivity ##### 5.0+ File Chooser Params: " + fileChooserParams + "#####");
                openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }
        });

        // A pending post is sent as a POST to the URL and skips the loading pulse used for a plain
        // load.
        if (contentPostVar != null && !contentPostVar.isEmpty()) {
            String postData  = "content=" + contentPostVar;

            Log.d(TAG, "##### POSTING URL #####");
            view.postUrl(url, postData.getBytes());

        } else {
            Animation animScale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_down);
            animScale.setRepeatMode(Animation.REVERSE);
            // Four reverse repeats give a short pulse while the page loads.
            animScale.setRepeatCount(4);

            progressView.startAnimation(animScale);
            progressView.setVisibility(View.VISIBLE);
            view.loadUrl(url);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        // With a post pending, the post is cleared and default_server is saved as lastUrl. The
        // method then returns without saving WebView state, so recreation reloads the server with
        // a GET instead of re-posting.
        super.onSaveInstanceState(instanceState);

        Context parentContext = getApplicationContext();

        Log.v(TAG, "MainActivity ##### onSaveInstanceState Fired #####");
        final SharedPreferences prefs = parentContext.getApplicationContext().getSharedPreferences(parentContext.getPackageName(), MODE_PRIVATE);
        String url = MainActivity.getDefaults("default_server", parentContext);

        if (view != null) {
            if (contentPostVar != null && !contentPostVar.isEmpty()) {
                contentPostVar = "";
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastUrl", url);
                // commit writes synchronously, so lastUrl is on disk before the activity can be
                // killed.
                editor.commit();
                return;
            } else {
                // Lets onRestoreInstanceState rebuild the back/forward history when the activity
                // is recreated.
                view.saveState(instanceState);
            }
        }

        if (view != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastUrl", view.getUrl());
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered earlier are released here: the global one from onCreate and
        // the local one from forceCookieReset.
        unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null && view != null) {
            view.restoreState(savedInstanceState);
        }
    }

    /**
     * Reads a string from the default shared preferences and returns null when the key is absent;
     * getString also throws if the key holds another type.
     */
    public static String getDefaults(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(key, null);
    }

    class MainListHolder {
        private TextView tvText;
    }

    /**
     * Stores the legacy callback, then shows a two-item dialog. A choice sets showFileChooser or
     * showCamera and asks PermissionUtils. PermissionGranted continues the flow, and the other
     * permission callbacks end it.
     */
    private void openFileChooserFunctionality(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select Upload Option:");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Compares item text, not position, so the order of items decides which action
                // each row triggers.
                if (items[which].equals(items[0])) {

                    showFileChooser = true;

                    permissionUtils.check_permission(fileAccessPermission, "Cyratec needs access file system to upload an file.", REQUEST_ID_MULTIPLE_PERMISSIONS);

                } else if (items[which].equals(items[1])) {

                    showCamera = true;
                    permissionUtils.check_permission(allPermissions, "Cyratec needs access to your camera file system to take a picture.", REQUEST_ID_MULTIPLE_PERMISSIONS);

                }

                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.v(TAG, "MainActivity # onCancel");
                // Cancelling drops the legacy callback without calling it.
                mUploadMessage = null;
                dialog.dismiss();
            }
        }).show();
    }

    ArrayList<String> myList;

    /**
     * Shows the API 21+ upload menu as a custom list dialog. The row order in myList must match
     * MyAdapter's icon choice, where row 0 gets the document icon and the others the camera icon.
     */
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;

        myList = new ArrayList<String>();
        myList.add("Select a file");
        myList.add("Take a picture");

        alertDialog = new AlertDialog.Builder(this);

        LayoutInflater myInflater = getLayoutInflater();

        View dialogView = myInflater.inflate(R.layout.menu, null);

        alertDialog.setView(dialogView);

        final AlertDialog alert = alertDialog.create();

        alert.setCustomTitle(null);
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.v(TAG, "MainActivity # onCancel");
                // Answering with an empty array closes the page's pending request, so the page can
                // open the chooser again.
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                mUploadMessageForAndroid5 = null;
                dialogInterface.dismiss();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen height in pixels, used as the menu's vertical offset to push it toward the bottom
        // of the screen.
        int yPosition = metrics.heightPixels;

        //Set the location of menu
        Window window = alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.y = yPosition;
        window.setAttributes(wlp);
        MyAdapter adapter = new MyAdapter(this, R.layout.listview_item, myList);
        ListView lv = dialogView.findViewById(R.id.mylistview);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both rows dismiss the menu before the permission check. A later cancel therefore
                // never fires, and the permission callbacks become responsible for answering
                // mUploadMessageForAndroid5.
                if (myList.get(position).equals(myList.get(0))) {
                    Log.d(TAG, "#### SELECTIING FILE ACCESS Method.");
                    alert.dismiss();

                    showFileChooser = true;

                    permissionUtils.check_permission(fileAccessPermission, "Cyratec needs access file system to upload an file.", REQUEST_ID_MULTIPLE_PERMISSIONS);

                } else if (myList.get(position).equals(myList.get(1))) {
                    Log.v(TAG, "MainActivity ### SELECTING CAMERA ACCESS ###");
                    alert.dismiss();

                    showCamera = true;
                    permissionUtils.check_permission(allPermissions, "Cyratec needs access to your camera file system to take a picture.", REQUEST_ID_MULTIPLE_PERMISSIONS);

                }
            }
        });

        alert.show();

    }

    /**
     * Blocking download and decode of an image. It must run off the main thread, where Android
     * throws on network access. Any exception returns null, and BitmapFactory also returns null
     * for data it cannot decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        Log.d(TAG, "#### getBitmapFromUrl: " + imageUrl + " Method.");
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Works out a download file name from a URL on a background thread. It falls back to
     * "download.pdf" when the response has no Content-Disposition filename. It returns null on a
     * malformed URL or an I/O error.
     */
    static class GetFileInfo extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL u = new URL(params[0]);
                HttpURLConnection uc = (HttpURLConnection) u.openConnection();
                uc.connect();
                uc.setInstanceFollowRedirects(false);

                String name = "download.pdf";

                if (uc.getHeaderField("Content-Disposition") != null && uc.getHeaderField("Content-Disposition").contains("filename=")) {
                    // Takes everything after "filename=" and drops the quotes. A header of
                    // attachment; filename="report.pdf" yields report.pdf. Text after the name,
                    // such as further parameters, stays attached.
                    name = uc.getHeaderField("Content-Disposition").split("filename=")[1].replace("filename=", "");
                    name = name.replace("\"", "").trim();
                }

                return name;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    private void dispatchFileChooserIntent() {

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        //Create a file chooser for the user to pick from:
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");

        // A chooser opened through the legacy openFileChooser answers mUploadMessage
        startActivityForResult(chooser, mUploadMessage != null ? FILECHOOSER_RESULTCODE : FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
    }

    /**
     * Creates the target file first and passes its FileProvider content URI as EXTRA_OUTPUT, so
     * the camera writes the full-size photo there. The authority string must match a provider
     * declared for the app, or getUriForFile throws.
     */
    private void dispatchTakePictureIntent() {
        File photoFile = null;
        Uri photoUri = null;

        try {
            photoFile = createImageFile();
            photoUri = FileProvider.getUriForFile(this, "com.cyratec.cyratec.provider", photoFile);
            Log.v(TAG, "MainActivity ### CREATED IMAGE FILE: " + mCurrentPhotoPath);
        } catch (IOException ex) {
            Log.v(TAG, "MainActivity ### FAILED TO CREATE IMAGE FILE");
            // Error occurred while creating the File: the camera is not started and the page gets nothing
            ex.printStackTrace();
            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            mUploadMessageForAndroid5 = null;
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // onActivityResult recognises the camera result by this literal code.
        startActivityForResult(takePictureIntent, 4000);
    }

    private void setPic() {

    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the new file
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.v(TAG, "MainActivity ##### onActivityResult # requestCode=" + requestCode + " # resultCode=" + resultCode);

        // The overlay check runs independently of the branches below; without the permission the
        // activity closes.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Check if the permission is granted or not.
            if (Settings.canDrawOverlays(this)) {
                initializeView();
            } else { //Permission is not available
                Toast.makeText(this,
                        "Draw over other app permission not available. Closing the application",
                        Toast.LENGTH_SHORT).show();

                finish();
            }
        }

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;

            Uri result = null;

            // A cancelled or empty picker gives the legacy callback null.
            if (intent != null && resultCode == RESULT_OK)
                result = intent.getData();

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessageForAndroid5) return;

            Uri[] result = null;

            if (intent != null && resultCode == RESULT_OK) {
                Uri newIntent = intent.getData();
                // The picker returns one item at most here. A missing data Uri becomes null, which
                // is answered below with an empty array.
                result = (newIntent != null) ? new Uri[]{newIntent} : null;
            }

            if (result != null) {
                Log.v(TAG, "MainActivity ### result.getPath()=" + result[0].getPath());
                mUploadMessageForAndroid5.onReceiveValue(result);
            } else {
                Log.v(TAG, "MainActivity ### result.getPath()= null");
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            }

            mUploadMessageForAndroid5 = null;
        } else if (requestCode == 4000) {
            // The photo is already on disk at mCurrentPhotoPath. This branch rotates it upright
            // and hands the page a MediaStore copy rather than the FileProvider Uri.
            if (resultCode == RESULT_OK) {
                diskAddPic();
                setPic();

                // Check the Orientation of the image and rotate accordingly
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The first decode reads only the dimensions into bounds. The second decodes
                    // the full image with default options.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mCurrentPhotoPath, bounds);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    Bitmap bm = BitmapFactory.decodeFile(mCurrentPhotoPath, opts);

                    ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    // A missing orientation tag counts as normal, which gives a rotation of 0.
                    int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

                    // Maps EXIF ROTATE_270, ROTATE_180 and ROTATE_90 to those angles in degrees.
                    // Every other value, including the flipped orientations, gives 0.
                    int rotationAngle = ((orientation == ExifInterface.ORIENTATION_ROTATE_270) ? 270 : ((orientation == ExifInterface.ORIENTATION_ROTATE_180) ? 180 : ((orientation == ExifInterface.ORIENTATION_ROTATE_90) ? 90 : 0)));

                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotationAngle, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
                    // Applies the rotation while copying the full image. For 90 or 270 the new
                    // bitmap's width and height come out swapped, for example 4000x3000 becomes
                    // 3000x4000.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);

                    Uri result = getImageUri(getApplicationContext(), rotatedBitmap);

                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});

                    mUploadMessageForAndroid5 = null;

                } catch (IOException e) {
                    // An I/O failure reading the image or its EXIF data sends the page an empty
                    // array.
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});

                    mUploadMessageForAndroid5 = null;
                }
            } else {
                Log.v(TAG, "MainActivity### ELSE STATEMENT mCurrentPhotoPath: " + mCurrentPhotoPath);

                // A cancelled camera also answers with an empty array, so the page can ask again.
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                mUploadMessageForAndroid5 = null;
            }
        }
    }

    // Checks on the fileType query parameter of a URL, and viewers for documents.
    private boolean urlIsPDF(String externalURL) {
        // Reads the fileType query parameter and compares it case-insensitively.
        // "?fileType=APPLICATION/PDF" matches, and a URL without the parameter returns false.
        Uri myURI = Uri.parse(externalURL);

        Log.v(TAG, "MainActivity### My URI: " + myURI);

        String fileType = myURI.getQueryParameter("fileType");

        if (fileType != null) {
            Log.v(TAG, "MainActivity### fileType: " + fileType);
            return fileType.equalsIgnoreCase("application/pdf");
        } else {
            return false;
        }

    }

    private boolean urlIsDoc(String externalURL) {
        Uri myURI = Uri.parse(externalURL);
        // Only the exact type application/msword matches, ignoring case.
        String fileType = myURI.getQueryParameter("fileType");

        if (fileType != null) {
            return fileType.equalsIgnoreCase("application/msword");
        } else {
            return false;
        }

    }

    private boolean urlIsPpt(String externalURL) {

        Uri myURI = Uri.parse(externalURL);
        String fileType = myURI.getQueryParameter("fileType");

        if (fileType != null) {
            return fileType.equalsIgnoreCase("application/ppt");
        } else {
            return false;
        }

    }

    private boolean urlIsPptx(String externalURL) {

        Uri myURI = Uri.parse(externalURL);
        String fileType = myURI.getQueryParameter("fileType");

        if (fileType != null) {
            return fileType.equalsIgnoreCase("application/pptx");
        } else {
            return false;
        }

    }

    private void openPDF(WebView webView, String url) {
        try {
            url = URLEncoder.encode(url, "utf-8");
        } catch (IOException e) {
            // No need to care
        }

        String pdfURL = "http://docs.google.com/gview?embedded=true&url=" + url;
        Log.i(TAG, "Opening PDF: " + pdfURL);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(pdfURL);
    }

    private void openPpt(WebView webView, String url) {

        String pdfURL = "http://sheets.google.com/gview?embedded=true&url=" + url;
        Log.i(TAG, "Opening PDF: " + pdfURL);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(pdfURL);
    }

    /**
     * Draws the API 21+ upload menu rows. Each row has the item text plus an icon chosen by
     * position.
     */
    class MyAdapter extends ArrayAdapter<String> {

        Context myContext;

        LayoutInflater inflater;
        List<String> newList;

        public MyAdapter(Context context, int resourceId, List<String> objects) {
            super(context, resourceId, objects);
            myContext = context;

            newList = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.listview_item, null);
                holder.tvSname = convertView.findViewById(R.id.tvtext_item);
                holder.imgView = convertView.findViewById(R.id.image_item);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvSname.setText(newList.get(position));

            // Position 0 gets the document icon and every other row the camera icon, matching the
            // order built in openFileChooserImplForAndroid5.
            if (position == 0) {
                Drawable mDrawable = getResources().getDrawable(R.drawable.icon_chooser_docs);
                holder.imgView.setImageDrawable(mDrawable);
            } else {
                Drawable mDrawable = getResources().getDrawable(R.drawable.icon_chooser_camera);
                holder.imgView.setImageDrawable(mDrawable);
            }

            return convertView;

        }

    }

    private class ViewHolder {
        ImageView imgView;
        TextView tvSname;
    }

    /**
     * Saves the bitmap to the shared image collection with title IMG_ plus a timestamp. It returns
     * the content Uri string from insertImage, parsed as a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        return Uri.parse(MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, imageFileName, null));
    }

    private void diskAddPic() {
        // Asks the media scanner to index the captured file so it appears in galleries.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the page's own onBackPressed() function, and the result is ignored.
        // super is never called, so the back key never closes the activity through this method.
        if (view != null) {
            final String javaScript = "onBackPressed()";

            view.evaluateJavascript(javaScript, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionUtils decides which of the four callbacks below to invoke.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionGranted(int request_code) {
        Log.i("PERMISSION", "GRANTED");
        // Only one flag is normally set, by the menu choice. Both flags are cleared afterwards
        // whatever happened.
        if (showCamera == true) {
            dispatchTakePictureIntent();
        }

        if (showFileChooser == true) {
            dispatchFileChooserIntent();
        }

        showCamera = false;
        showFileChooser = false;
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
        // A partial grant is treated like a denial: the page gets an empty array and the flags are
        // cleared. The camera path needs all three permissions.
        showCamera = false;
        showFileChooser = false;

        mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
        mUploadMessageForAndroid5 = null;

    }

    @Override
    public void PermissionDenied(int request_code) {
        showCamera = false;
        showFileChooser = false;

        // Ends the pending upload with no files so the page can ask again.
        mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
        mUploadMessageForAndroid5 = null;

        Log.i("PERMISSION", "DENIED");
    }

    @Override
    public void NeverAskAgain(int request_code) {
        showCamera = false;
        showFileChooser = false;

        Log.i("PERMISSION", "NEVER ASK AGAIN");
        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();

        // Besides ending the upload, the toast points the user to the system settings, since the
        // system will no longer prompt.
        mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
        mUploadMessageForAndroid5 = null;
    }

    /**
     * Routes every navigation. Links with source=extnn go to another app through ACTION_VIEW. URLs
     * outside the app go to ExternalWebview, and app URLs are split further below. Every branch
     * returns true, so the WebView never loads on its own; in-app pages are loaded explicitly.
     */
    public class myWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "MainActivity #######################################");
            Log.v(TAG, "MainActivity ### shouldOverrideUrlLoading");
            Log.v(TAG, "MainActivity ### URL: " + url);

            Log.v(TAG, "MainActivity #######################################");

            Context parentContext = getApplicationContext();

            if (url.contains("source=extnn")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (!isAppUrl(url)) {
                Intent intent = new Intent(parentContext, ExternalWebview.class);
                intent.putExtra("passedURL", url);
                startActivity(intent);
                return true;
            } else {
                // In-app getMedia.php requests open in ExternalWebview. URLs whose fileType is PDF
                // or msword go to PDFTools, and all others load in this WebView.
                if (url.contains("getMedia.php")) {

                    Intent intent = new Intent(parentContext, ExternalWebview.class);
                    intent.putExtra("passedURL", url);
                    startActivity(intent);

                    return true;
                }
                else if (urlIsPDF(url) || urlIsDoc(url)) {
                    PDFTools.showPDFUrl(MainActivity.this, url);
                } else {
                    view.loadUrl(url);
                }

                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "++ ON PAGE STARTED");
            Log.v(TAG, "++ URL: " + url);

            Log.v(TAG, " #######################################");
            Log.v(TAG, " # STARTED loading");
            Log.v(TAG, " # URL: " + url);

            Log.v(TAG, " #######################################");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The first finished page ends the reminder toasts, hides both loading indicators and
            // clears the overlay's background.
            stopRepeatingTask();
            progressView.clearAnimation();
            progressView.setVisibility(View.GONE);
            bv.setBackgroundColor(Color.TRANSPARENT);
            Log.d(TAG, "++ ON PAGE FINISHED");

            AVLoadingIndicatorView avi = findViewById(R.id.avi);
            avi.smoothToHide();

            Log.v(TAG, "MainActivity #######################################");
            Log.v(TAG, "MainActivity # Finished loading");
            Log.v(TAG, "MainActivity # URL: " + url);
            // Records the page for the next two-finger refresh.
            overrideCurrentUrl = url;

            Log.v(TAG, "MainActivity #######################################");

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the error code, description and failing URL, then replaces the page with the
            // bundled error page.
            Toast.makeText(MainActivity.this, "ERROR CODE: " + errorCode + "DESCRIPTION: " + description + "FOR URL: " + failingUrl, Toast.LENGTH_SHORT).show();
            Log.v(TAG, "MainActivity ERROR CODE: " + errorCode + "DESCRIPTION: " + description + "FOR URL: " + failingUrl);
            String filePath = "file:///android_asset/test.html";
            view.loadUrl(filePath);

            String webPage = null;

            try {
                // The asset is read into memory so the $FAILING_URL$ placeholder can be filled
                // with the HTML-encoded failing URL, which keeps characters in the URL from being
                // read as markup.
                webPage = IOUtils.toString(getAssets().open("test.html"));
                // Escape the URL so it cannot inject markup into the error page
                webPage = webPage.replace("$FAILING_URL$", TextUtils.htmlEncode(failingUrl));
            }
            catch (IOException e) {
            }

            // Using the asset's own path as base URL lets relative links and resources in the
            // error page resolve from the asset folder.
            view.loadDataWithBaseURL("file:///android_asset/test.html", webPage, "text/html", "UTF-8", null);

        }
    }
}
