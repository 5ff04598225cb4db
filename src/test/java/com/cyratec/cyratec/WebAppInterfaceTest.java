/*
 * Checks that each method the page calls on the JavaScript interface registered as "Android" takes
 * effect in the app: stored credentials, started activities with their extras, and MainActivity's
 * static overrideCurrentUrl, which the bridge and the activity share.
 */
package com.cyratec.cyratec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    @Test
    public void thePageDrivesTheAppThroughTheAndroidBridge() {
        Context app = AppHost.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity activity = shadowOf(main);
        // The bridge is taken from the web view's registered interfaces, so the test calls the
        // same instance the page would.
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("Android");

        bridge.androidKeychain("U1", "k", "s", "C1", "S1", "client-key", "app-id");
        // The credentials are stored in the private preferences file named after the package.
        SharedPreferences stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertEquals("U1", stored.getString("userHexID", null));
        assertEquals("C1", stored.getString("companyHexID", null));
        assertEquals("client-key", stored.getString("clientKey", null));
        assertEquals("app-id", stored.getString("applicationID", null));

        bridge.beginStream("room", "name");
        assertEquals(GartarexStreamer.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());

        bridge.beginChatWithUser("C1", "1", "room-9", "Ada", "U2", "Bob", "bob.png", "Ada L", "ada.png");
        Intent call = activity.getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("room-9", call.getStringExtra("roomName"));
        assertEquals("Ada L", call.getStringExtra("toUserName"));
        assertEquals("U2", call.getStringExtra("userHexID"));
        // The second argument "1" gives a camera-on call; the group call below passes "0" and gets
        // camera off.
        assertTrue(call.getBooleanExtra("cameraOn", false));

        bridge.beginChatWithGroup("C1", "0", "room-10", "U1", "Team");
        Intent meeting = activity.getNextStartedActivity();
        assertEquals(GroupVideoActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals("room-10", meeting.getStringExtra("roomName"));
        // With a default of true, this check also fails if the extra is absent, not only if it is
        // true.
        assertFalse(meeting.getBooleanExtra("cameraOn", true));

        bridge.startSession("https://app-host.example/session");
        assertEquals("https://app-host.example/session", MainActivity.overrideCurrentUrl);
        // An empty URL leaves the previous override in place.
        bridge.startSession("");
        assertEquals("https://app-host.example/session", MainActivity.overrideCurrentUrl);

        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Showing a toast also resets overrideCurrentUrl to the profile page address.
        assertEquals("https://dev2.app.appvendor.example/profile", MainActivity.overrideCurrentUrl);
    }
}
