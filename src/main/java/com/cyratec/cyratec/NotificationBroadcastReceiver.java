/*
 * Handles a notification's inline reply. getReplyMessageIntent builds the intent that a reply
 * action fires back at this receiver. onReceive logs the extras, takes objectType and objectHexID
 * from them, reads the typed text through getReplyMessage, and posts it as a comment to the
 * server's JSON set endpoint using credentials kept in shared preferences. An objectType of
 * "User_Thread" selects a user-comment request keyed by thread_userHexID, and any other value
 * selects a thread-comment request keyed by entityHexID. After a parsable response the
 * notification is briefly replaced by a "sent" notice and then cancelled; a request error shows a
 * toast instead.
 */
package com.cyratec.cyratec;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    public final static String KEY_TEXT_REPLY = "KEY_TEXT_REPLY";
    public final static String KEY_PRESSED_ACTION = "KEY_PRESSED_ACTION";
    /**
     * getReplyMessage reads the typed text under this key, so the reply's RemoteInput must be
     * built with the same key or no reply is found.
     */
    public static final String KEY_QUICK_REPLY_TEXT = "quick_reply";
    /**
     * onReceive sends a request only when the incoming action equals this string, and
     * getReplyMessageIntent sets it, so both sides read the same static value.
     */
    public static String REPLY_ACTION = "com.example.notification.directreply.REPLY_ACTION";

    /**
     * These extra names are used by getReplyMessageIntent, and onReceive reads the message id back
     * under KEY_MESSAGE_ID.
     */
    private static String KEY_NOTIFICATION_ID = "key_noticiation_id";
    private static String KEY_MESSAGE_ID = "key_message_id";
    private static String KEY_REPLY = "key_reply_message";

    /**
     * Builds an explicit intent aimed at this receiver with REPLY_ACTION set, so when it is
     * broadcast it lands in onReceive's reply branch carrying both ids.
     */
    public static Intent getReplyMessageIntent(Context context, int notificationId, int messageId) {
        Log.d("Fabric", "### Notification Broadcast Receiver");
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(REPLY_ACTION);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(KEY_MESSAGE_ID, messageId);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Fabric", "### onReceive");
        Log.d("Fabric", "### INTENT GET ACTION:" + intent.getAction());
        Log.d("Fabric", "### REPLY_ACTION:" + REPLY_ACTION);
        Bundle bundle = intent.getExtras();
        // Both values default to empty rather than null, so the equals check further down is
        // always safe to call; with no extras the thread-comment branch is taken.
        String objectType = "";
        String objectHexID = "";


        //######################################################
        // Dump the received extras
        //######################################################
        Log.v("Fabric", "Fabric ####################################");
        // getExtras gives null when the intent has no extras; then only the empty defaults are
        // used.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Log.d("Fabric", String.format("%s %s (%s)", key, value, value == null ? null : value.getClass().getName()));
            }

            if(bundle.getString("objectType") != null){
                objectType = bundle.getString("objectType");
            }else{
                objectType = "";
            }

            if(bundle.getString("objectHexID") != null){
                objectHexID = bundle.getString("objectHexID");
            }else{
                objectHexID = "";
            }

        }

        // For any other action the receiver only logs the extras and does nothing more.
        if (REPLY_ACTION.equals(intent.getAction())) {
            CharSequence reply = getReplyMessage(intent);
            if (reply == null) {
                // Nothing was typed, so there is nothing to send
                return;
            }
            // The id falls back to 0 when the extra is missing and is only used in the log line.
            final int messageId = intent.getIntExtra(KEY_MESSAGE_ID, 0);

            Toast.makeText(context, "Acme message received.", Toast.LENGTH_SHORT).show();

            Log.d("Fabric", "### Message ID: " + messageId + "\n" + "Message: " + reply);
            // The server address from MainActivity.getDefaults under "default_server" prefixes
            // each request path.
            String defaultServer = MainActivity.getDefaults("default_server", context);
            // The preferences file is named after the package and is private to the app; any
            // missing value is sent as the literal "DEFAULT".
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            final String userHexID = sharedPref.getString("userHexID", "DEFAULT");
            final String key = sharedPref.getString("key", "DEFAULT");
            final String secret = sharedPref.getString("secret", "DEFAULT");
            final String companyHexID = sharedPref.getString("companyHexID", "DEFAULT");

            Log.v("Fabric", "~~~STORED USERHEXID:" + userHexID);
            Log.v("Fabric", "~~~STORED KEY: [hidden]");
            Log.v("Fabric", "~~~STORED SECRET: [hidden]");
            Log.v("Fabric", "~~~STORED COMPANYHEXID:" + companyHexID);

            //######################################################
            // CALL JSON API SET COMMENT
            //######################################################
            String detail = Uri.encode(reply.toString());
            // The user-comment request uses action User_Insert, table User and type user, sends
            // objectHexID as thread_userHexID, and sets returnAll to 0.
            final String paramURL = defaultServer + "/api/json/set.php?module=SetComment&company=" + companyHexID +
                    "&key=" + key + "&secret=" + secret + "&user=" + userHexID + "&action=" + "User_Insert"
                    + "&table=User&type=user&detail="+detail+"&returnAll=0&thread_userHexID=" + objectHexID;
            // The URL carries the API key and secret, so only its endpoint is logged
            final String loggedURL = defaultServer + "/api/json/set.php?module=SetComment";
            Log.d("Fabric","SET COMMENT URL: " + loggedURL);

            // objectType picks which of the two requests is sent; only an exact "User_Thread"
            // selects the user request.
            if(objectType.equals("User_Thread")){
                // Ion runs the request asynchronously, so onReceive returns before the callback
                // sees the response.
                Ion.with(context)
                        .load(paramURL)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                // e is null when the request itself completed, and the body is
                                // then parsed.
                                if (e == null) {
                                    Log.d("Fabric", "~~~GET USER COLLECTION URL: " + loggedURL);
                                    Log.d("Fabric", "~~~RESPONSE: " + result);

                                    try {

                                        // The parse works as the success check: only a top-level
                                        // array whose first object holds a non-empty CONTENT array
                                        // gets past the next line, and anything else throws
                                        // JSONException, which leaves the notification as it was.
                                        JSONArray topResults = new JSONArray(result);

                                        Log.d("Fabric", "~~~CONTENT OBJ: " + topResults.getJSONObject(0).getJSONArray("CONTENT").getJSONObject(0));
                                        // The id comes from the "notificationID" extra and falls
                                        // back to 1 when that extra is absent.
                                        int notificationId = intent.getIntExtra("notificationID", 1);
                                        // The notification is first replaced by the "sent" notice
                                        // under the same id and then cancelled straight away.
                                        updateNotification(context, notificationId);
                                        NotificationManagerCompat.from(context).cancel(notificationId);
                                        Log.d("Fabric", "DID CANCEL?");


                                    } catch (JSONException err){
                                        Log.d("Fabric", "JSON ERROR: " + err);
                                    }


                                } else {
                                    Log.d("Fabric", "~~~ERROR: ");
                                    // On a failed request the notification stays up, so the user
                                    // can reply again.
                                    Toast.makeText(context, "Message not sent.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }else{
                // The thread-comment request uses action Thread_Insert, table Thread and type
                // thread, and sends objectHexID as entityHexID.
                final String paramURL2 = defaultServer + "/api/json/set.php?module=SetComment&company=" + companyHexID +
                        "&key=" + key + "&secret=" + secret + "&user=" + userHexID + "&action=" + "Thread_Insert"
                        + "&table=Thread&type=thread&detail="+detail+"&returnAll=0&entityHexID=" + objectHexID;

                // The response is handled as in the user branch: a parsable CONTENT entry updates
                // and then cancels the notification, and a request error shows a toast.
                Ion.with(context)
                        .load(paramURL2)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (e == null) {
                                    Log.d("Fabric", "~~~GET USER COLLECTION URL: " + loggedURL);
                                    Log.d("Fabric", "~~~RESPONSE: " + result);

                                    try {

                                        JSONArray topResults = new JSONArray(result);

                                        Log.d("Fabric", "~~~CONTENT OBJ: " + topResults.getJSONObject(0).getJSONArray("CONTENT").getJSONObject(0));
                                        int notificationId = intent.getIntExtra("notificationID", 1);
                                        updateNotification(context, notificationId);
                                        NotificationManagerCompat.from(context).cancel(notificationId);
                                        Log.d("Fabric", "DID CANCEL?");

                                    } catch (JSONException err){
                                        Log.d("Fabric", "JSON ERROR: " + err);
                                    }


                                } else {
                                    Log.d("Fabric", "~~~ERROR: ");
                                    Toast.makeText(context, "Message not sent.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Returns the text typed into the notification's RemoteInput under KEY_QUICK_REPLY_TEXT, or
     * null when the intent carries no RemoteInput results or that key is absent.
     */
    public static CharSequence getReplyMessage(Intent intent) {
        Log.d("Fabric", "### getReplyMessage");
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (null != results) {
            CharSequence cs = results.getCharSequence(KEY_QUICK_REPLY_TEXT);
            if (cs != null) {
                Log.d("Fabric", "### CharSequence:" + (cs.toString()));
                return cs;
            } else {
                Log.d("Fabric", "### CharSequence null");
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a minimal notification with just a small icon and the text "sent", and posts it under
     * the given id so it replaces the one already shown there.
     */
    private void updateNotification(Context context, int notificationId){
        Log.d("Fabric", "### UPDATE NOTIFICATION");
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_vocoliman);
        builder.setContentText("sent");

        notificationManagerCompat.notify(notificationId, builder.build());

    }
}
