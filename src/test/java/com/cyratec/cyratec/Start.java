package com.cyratec.cyratec;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android starts it, on Robolectric as its host: the launcher intent, then the
 * activity it starts, with a push token issued to the messaging service as Google Play services
 * would. Prints what the main screen shows. Run: see README ("Start the app").
 * -Dserver=URL sets the default_server setting first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Context context = AppHost.start();
        String server = System.getProperty("server");
        if (server != null && !server.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("default_server", server).commit();
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        System.out.println("Launcher started " + next.getComponent().getShortClassName()
                + "; it finished: " + splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(UUID.randomUUID().toString());
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = main.findViewById(R.id.webView);
        System.out.println("Main screen web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
