/*
 * Checks, on Robolectric, that launching the app through its launcher intent makes SplashActivity
 * start MainActivity and then finish itself.
 */
package com.cyratec.cyratec;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void launcherIntentStartsMainActivityAndFinishes() {
        Context context = AppHost.start();
        // The package manager's launcher intent is the one Android delivers from the home screen,
        // so the splash screen receives the same intent it would at a real launch.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();

        // setup() has already run the activity through resume, so any start request the splash
        // screen made is queued here.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
