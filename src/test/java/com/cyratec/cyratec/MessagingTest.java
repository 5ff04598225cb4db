/*
 * Exercises the app's push-message handling end to end under Robolectric. Before each test a local
 * backend stub is started and the app's default_server preference is pointed at it. Messages built
 * by message and callExtra are delivered through receive, which runs the messaging service on a
 * worker thread. Tests then inspect the shadowed NotificationManager, the activities started, the
 * toasts shown and the comments the stub recorded. Reply tests drive NotificationBroadcastReceiver
 * directly with intents taken from posted notifications, and AppHost.idleUntil waits for
 * background work before the assertions run.
 */
package com.cyratec.cyratec;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Static so that the static helper callExtra can build picture URLs on the running stub; it is
     * replaced in each setup and stopped in each teardown.
     */
    static BackendServer server;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() throws IOException {
        // The app is only ever given the URL read back through getUrl, so no test depends on the
        // port value passed here.
        server = new BackendServer(0, new File("stubs/backend-data"));
        server.start();
        app = (Application) AppHost.start();
        // commit writes synchronously, so the app already sees the stub's URL when the first
        // message is delivered; apply could leave the write pending.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_server", server.getUrl()).commit();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds a data message with a fixed title and body, headsUp "1", the channel id and the
     * notification id. The varargs are key/value pairs added after these defaults, so a pair such
     * as "title","X" would override one. For message("General","5","largeIcon",p) the loop runs
     * once, with i = 0. An odd number of varargs makes data[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    static RemoteMessage message(String channel, String id, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "100000000000");
        bundle.putString("android_channel_id", channel);
        bundle.putString("id", id);
        bundle.putString("headsUp", "1");
        bundle.putString("title", "Cyratec");
        bundle.putString("body", "Hello from " + channel);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Returns the call payload as a JSON string for the "extra" key. Only room and to_name vary;
     * the caller, the ids and cameraOn 1 are fixed. The picture URL points at the running stub, so
     * server must already be started. A JSONException is turned into an AssertionError, so callers
     * need no checked exception.
     */
    static String callExtra(String room, String toName) {
        try {
            return new JSONObject().put("room", room).put("from_name", "Bob Caller").put("to_name", toName)
                    .put("from_picture", server.getUrl() + "/pictures/caller.png").put("to_userHexID", "U1")
                    .put("from_userHexID", "U2").put("companyHexID", "C1").put("cameraOn", 1).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers the message as Firebase does: on a worker thread, then the service stops itself. */
    static void receive(RemoteMessage message) {
        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        // A one-element array lets the lambda record the exception, because locals captured by a
        // lambda must be effectively final.
        RuntimeException[] thrown = new RuntimeException[1];
        Thread worker = new Thread(() -> {
            try {
                service.get().onMessageReceived(message);
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        worker.start();
        try {
            // Joining makes delivery synchronous: the test goes on only after onMessageReceived
            // has returned or thrown.
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The service is destroyed before any rethrow, so it stops even when handling the message
        // failed.
        service.destroy();
        // Only RuntimeExceptions are carried back. Rethrowing them on the test thread lets a test
        // such as messageWithoutHeadsUpShowsNothing catch them.
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    @Test
    public void messageBecomesANotificationOnItsChannelWithItsPictures() {
        // Checks that the manifest routes the RECEIVE intent for this package to the Firebase
        // instance-id receiver first, which is the path by which messages reach the service
        // outside the test.
        assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", app.getPackageManager().queryBroadcastReceivers(
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        String picture = server.getUrl() + "/pictures/caller.png";
        receive(message("General", "5", "largeIcon", picture, "isCircle", "1", "bigPicture", picture));

        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("General").getImportance());
        Notification notification = shadowOf(notifications).getNotification(5);
        assertEquals("Cyratec", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello from General", notification.extras.getString(Notification.EXTRA_TEXT));
        // The message carried headsUp "1", and the test requires priority 1.
        assertEquals(1, notification.priority);
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Replays the tap intent both as a fresh launch and through onNewIntent after a pause; the
        // test passes only if neither path throws.
        Robolectric.buildActivity(MainActivity.class, tap).setup().pause().newIntent(tap).resume();
    }

    @Test
    public void eachChannelIsCreatedWithItsImportance() {
        String[] channels = {"Application", "Following", "Messages", "Meetings", "Calls"};
        // The indexes line up with channels, and only Application is expected to be low
        // importance. For example, i = 0 sends id "10" on Application and expects IMPORTANCE_LOW,
        // while i = 4 sends id "14" on Calls and expects IMPORTANCE_HIGH.
        int[] importance = {NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_HIGH,
                NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH};
        for (int i = 0; i < channels.length; i++) {
            receive(message(channels[i], String.valueOf(10 + i)));
            // The channel name is used as the assertion message, so a failure names the channel.
            assertEquals(channels[i], importance[i], notifications.getNotificationChannel(channels[i]).getImportance());
        }
    }

    @Test
    public void messagesGetTheInlineReplyNotification() {
        receive(message("Messages", "6", "objectType", "User_Thread", "objectHexID", "U7"));

        Notification notification = shadowOf(notifications).getNotification(6);
        // The first action must carry a RemoteInput keyed by the service's quick-reply key, and
        // its pending intent must carry the thread's objectHexID.
        RemoteInput input = notification.actions[0].getRemoteInputs()[0];
        assertEquals(MyFirebaseMessagingService.KEY_QUICK_REPLY_TEXT, input.getResultKey());
        Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("U7", reply.getStringExtra("objectHexID"));
    }

    @Test
    public void meetingNotificationOpensTheGroupCall() {
        receive(message("Meetings", "7", "extra", callExtra("room-1", "Ada Lovelace")));

        Intent open = shadowOf(shadowOf(notifications).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(GroupVideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("room-1", open.getStringExtra("roomName"));
    }

    @Test
    public void ringingCallOpensTheCallScreenWhenThePhoneIsIdle() {
        receive(message("Calls", "8", "extra", callExtra("room-1", "Ada Lovelace")));
        // The call screen is started asynchronously, so the test idles until an activity start has
        // been recorded before reading it.
        AppHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockScreenActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("room-1", call.getStringExtra("roomName"));
        assertEquals("Bob Caller", call.getStringExtra("userName"));
        // The notification id from the message, 8, must reach the call screen as an int extra.
        assertEquals(8, call.getIntExtra("notificationID", 0));
    }

    @Test
    public void callOnABusyPhonePostsAMissedCall() {
        // OFFHOOK marks the phone as already in a call; the ring must then become a "Missed call"
        // notification under the same id, 9, with no activity started.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        receive(message("Calls", "9", "extra", callExtra("room-1", "Ada Lovelace")));
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(9) != null);

        assertEquals("Missed call", shadowOf(notifications).getNotification(9).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callAnsweredElsewhereOrBrokenShowsNothing() {
        receive(message("Calls", "11", "extra", callExtra("room-1", "Grace Hopper")));
        // This second message's extra is not valid JSON; neither message may start an activity or
        // leave a notification.
        receive(message("Calls", "12", "extra", "{not json"));
        AppHost.idleUntil(() -> false);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void messageWithoutHeadsUpShowsNothing() {
        // receive rethrows the worker's exception. The test requires a NumberFormatException when
        // headsUp is missing, and no notification afterwards.
        try {
            receive(new RemoteMessage(bundleWithoutHeadsUp()));
            fail("a message without headsUp was shown");
        } catch (NumberFormatException expected) {
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Only the channel and id are set, so this message has no headsUp, title or body.
     */
    private static Bundle bundleWithoutHeadsUp() {
        Bundle bundle = new Bundle();
        bundle.putString("android_channel_id", "General");
        bundle.putString("id", "13");
        return bundle;
    }

    @Test
    public void quickReplyIsStoredThenTheNotificationIsCancelled() {
        receive(message("Messages", "6", "objectType", "User_Thread", "objectHexID", "U7"));
        // A second Messages notification, 16, lets the test check that a reply cancels only the
        // notification it came from.
        receive(message("Messages", "16", "objectType", "User_Thread", "objectHexID", "U8", "url", "https://app-host.example/m/16"));
        Intent reply = shadowOf(shadowOf(notifications).getNotification(6).actions[0].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(NotificationBroadcastReceiver.KEY_QUICK_REPLY_TEXT, "On my way");
        // addResultsToIntent stores the typed text under the receiver's quick-reply key, in the
        // same way the system does when the user sends inline text.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(NotificationBroadcastReceiver.KEY_QUICK_REPLY_TEXT).build()}, reply, typed);

        new NotificationBroadcastReceiver().onReceive(app, reply);
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(6) == null);

        // Exactly one comment must be stored: the reply to thread U7 with the typed text, using
        // action User_Insert.
        assertEquals(1, server.getComments().size());
        assertEquals("User_Insert", server.getComments().get(0).get("action"));
        assertEquals("U7", server.getComments().get(0).get("thread_userHexID"));
        assertEquals("On my way", server.getComments().get(0).get("detail"));
        assertNull(shadowOf(notifications).getNotification(6));
        assertNotNull(shadowOf(notifications).getNotification(16));
    }

    @Test
    public void replyToAnEntityGoesToItsThreadAndOneThatFailsIsReported() throws IOException {
        // This first intent carries no RemoteInput results; the later count of exactly one comment
        // shows that it posted nothing.
        new NotificationBroadcastReceiver().onReceive(app, NotificationBroadcastReceiver.getReplyMessageIntent(app, 0, 0)
                .putExtra("objectType", "Task").putExtra("objectHexID", "T3"));
        Intent reply = NotificationBroadcastReceiver.getReplyMessageIntent(app, 0, 0)
                .putExtra("objectType", "Task").putExtra("objectHexID", "T3").putExtra("notificationID", 14);
        Bundle typed = new Bundle();
        typed.putCharSequence(NotificationBroadcastReceiver.KEY_QUICK_REPLY_TEXT, "Done");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(NotificationBroadcastReceiver.KEY_QUICK_REPLY_TEXT).build()}, reply, typed);

        new NotificationBroadcastReceiver().onReceive(app, reply);
        AppHost.idleUntil(() -> !server.getComments().isEmpty());

        assertEquals(1, server.getComments().size());
        // Task replies use Thread_Insert with entityHexID. User_Thread replies instead use
        // User_Insert with thread_userHexID.
        assertEquals("Thread_Insert", server.getComments().get(0).get("action"));
        assertEquals("T3", server.getComments().get(0).get("entityHexID"));

        // the backend cannot be reached
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_server", "http://127.0.0.1:" + freePort()).commit();
        // The same reply intent is sent again after the server address has changed, and the test
        // waits for the failure toast.
        new NotificationBroadcastReceiver().onReceive(app, reply);
        AppHost.idleUntil(() -> "Message not sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Message not sent.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * ServerSocket(0) asks the system for an ephemeral port, and try-with-resources closes the
     * socket before the number is returned.
     */
    private static int freePort() throws IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void rejectCancelsTheCallNotification() {
        // The count of DISMISS_ACTION receivers must be the same before and after the message, so
        // handling a General message registers no further receiver. The broadcast must still
        // remove notification 15.
        int listening = shadowOf(app).getReceiversForIntent(new Intent("DISMISS_ACTION")).size();
        receive(message("General", "15"));
        assertEquals(listening, shadowOf(app).getReceiversForIntent(new Intent("DISMISS_ACTION")).size());
        assertNotNull(shadowOf(notifications).getNotification(15));

        app.sendBroadcast(new Intent("DISMISS_ACTION"));
        AppHost.idleUntil(() -> true);

        assertNull(shadowOf(notifications).getNotification(15));
    }
}
