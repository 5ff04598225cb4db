/*
 * Drives the incoming-call screen end to end: a BackendServer serves the call's state, a Calls
 * push message goes through MessagingTest's receive path, and the activity the app then starts is
 * built and checked. The server lives in MessagingTest's static field, so the messaging helpers
 * and these tests share it; each test gets a fresh one in start(), and stop() shuts it down. Tests
 * change the call's state on the server and advance the main looper so the screen's next check
 * sees it.
 */
package com.cyratec.cyratec;

import android.app.Application;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockScreenActivityTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() throws IOException {
        MessagingTest.server = new BackendServer(0, new File("stubs/backend-data"));
        MessagingTest.server.start();
        // The call starts out ringing for room-1; later tests replace this line to change the call
        // status or the participant's state.
        MessagingTest.server.putCall("room-1\tringing\tAda Lovelace=ringing");
        app = (Application) AppHost.start();
        // Stored before any push arrives, so the code the message triggers reads this server's URL
        // from default_server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_server", MessagingTest.server.getUrl()).commit();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        MessagingTest.server.stop();
    }

    /** The call screen as the Calls push message opens it. */
    private ActivityController<UnlockScreenActivity> incomingCall() {
        // The message id "8" is the id the tests later look up in the notification manager.
        MessagingTest.receive(MessagingTest.message("Calls", "8", "extra", MessagingTest.callExtra("room-1", "Ada Lovelace")));
        // The screen is started from the application context, not from an activity, so the started
        // intent is read from the application's shadow.
        AppHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(UnlockScreenActivity.class, call).setup();
    }

    private static void nextPoll(UnlockScreenActivity activity) {
        // Two seconds of looper time lets the screen's next scheduled status check run; idleUntil
        // then waits for the screen to react by finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.idleUntil(activity::isFinishing);
    }

    @Test
    public void ringsShowsTheCallerAndClosesWhenAnsweredElsewhere() {
        UnlockScreenActivity screen = incomingCall().get();

        assertEquals("Bob Caller", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("isAppStarted", false));

        // Advancing the clock while the call is still ringing must leave the screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.idleUntil(() -> false);
        assertFalse(screen.isFinishing());

        // Only the participant's state changes, to connected; the screen is then expected to close
        // and leave no notification 8 behind.
        MessagingTest.server.putCall("room-1\tringing\tAda Lovelace=connected");
        nextPoll(screen);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(notifications).getNotification(8));
    }

    @Test
    public void vibratesInVibrateMode() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        UnlockScreenActivity screen = incomingCall().get();

        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // In vibrate mode no ringtone is created, so the private ringtone field stays null.
        assertNull(ReflectionHelpers.getField(screen, "ringtone"));
    }

    @Test
    public void endedCallPostsAMissedCallWithTheCallersPictureAndCloses() {
        UnlockScreenActivity screen = incomingCall().get();

        // A completed status while the participant is still ringing is a missed call: the screen
        // closes and posts notification 8 with the caller's picture as its large icon.
        MessagingTest.server.putCall("room-1\tcompleted\tAda Lovelace=ringing");
        nextPoll(screen);
        // The notification can arrive after the screen starts finishing, so the test waits for it
        // on its own.
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(8) != null);

        Notification missed = shadowOf(notifications).getNotification(8);
        assertEquals("You missed a call from Bob Caller.", missed.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(missed.getLargeIcon());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closesWhenTheServerFails() {
        UnlockScreenActivity screen = incomingCall().get();

        // With the server gone the next status request fails, and the screen must close instead of
        // ringing on.
        MessagingTest.server.stop();
        nextPoll(screen);

        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerOpensTheVideoCallAndDismissClosesLeavingNothingBehind() {
        ActivityController<UnlockScreenActivity> call = incomingCall();
        UnlockScreenActivity screen = call.get();

        // Answering passes the room, the caller's name and camera-on to VideoActivity and finishes
        // this screen.
        screen.findViewById(R.id.answerFab).performClick();

        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("room-1", video.getStringExtra("roomName"));
        assertEquals("Bob Caller", video.getStringExtra("userName"));
        assertTrue(video.getBooleanExtra("cameraOn", false));
        assertTrue(screen.isFinishing());

        ActivityController<UnlockScreenActivity> secondCall = incomingCall();
        secondCall.get().findViewById(R.id.dismissFab).performClick();
        assertTrue(secondCall.get().isFinishing());

        // Both screens go through destroy before the leak checks below.
        call.pause().stop().destroy();
        secondCall.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No process-lifecycle observer and no scheduled main-looper task may remain once both
        // screens are destroyed and another second has passed.
        assertEquals(0, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
