/*
 * Turns each incoming Firebase data message into a system notification or an incoming-call flow.
 * onMessageReceived reads keys from the data map and downloads the optional large-icon and
 * big-picture images, cropping the icon to a circle when isCircle is 1. It then hands everything
 * to sendNotification, which records the phone's call state and unpacks the JSON "extra" into
 * intents for the call and group-video screens. sendNotification also creates the payload's
 * channel on Android O and later when it is missing, then posts a plain notification, builds a
 * reply-capable chat notification through android8ChatMethod, or, for "Calls", asks the server for
 * the call's status before starting the call screen or posting a missed-call notice. The fields
 * notificationID, isOnCall, fromNameOuter, myNameOuter and notifManager carry values from
 * sendNotification into that later server callback and into buildMissedCallNotification.
 */
package com.cyratec.cyratec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Overwritten on every message in onMessageReceived; null when the payload has no bigPicture
     * key or the download returns null.
     */
    Bitmap bigPictureBitmap;

    /**
     * Overwritten on every message; holds the downloaded icon, circle-cropped when isCircle is 1,
     * or null when there is no largeIcon key or the download fails.
     */
    Bitmap largeIconBitmap;

    /**
     * Result key of the RemoteInput built at the start of android8ChatMethod.
     */
    public static final String KEY_TEXT_REPLY = "KEY_TEXT_REPLY";

    /**
     * Static, and set from the payload's "id" in sendNotification. It is the notify ID for every
     * notification posted here, including the missed-call notice, and the request code for the
     * chat PendingIntents. The server callback reads whatever value the most recent message
     * stored.
     */
    public static Integer notificationID;

    /**
     * RemoteInput result key attached to the chat "Reply" action, so the typed reply arrives in
     * the broadcast's RemoteInput results under this key.
     */
    public final static String KEY_QUICK_REPLY_TEXT = "quick_reply";

    /**
     * Created and registered the first time sendNotification runs. The null checks there and in
     * onDestroy keep it from being registered twice or unregistered when it was never registered,
     * which would make unregisterReceiver throw.
     */
    private BroadcastReceiver mReceiver;


    /**
     * Copies of from_name and to_name from the extra JSON. They are kept as fields because the
     * asynchronous call-status callback runs after sendNotification has returned and still needs
     * the caller's name and this user's name.
     */
    public String fromNameOuter;
    public String myNameOuter;


    private static final String TAG = "MyFirebaseMsgService";


    private EditText mEditReply;

    private static String KEY_REPLY = "key_reply_message";

    private static final String KEY_NOTIFY_ID = "key_notify_id";

    private static final String KEY_MESSAGE_ID = "key_message_id";

    public static String REPLY_ACTION = "com.example.notification.directreply.REPLY_ACTION";

    /**
     * Passed to NotificationBroadcastReceiver.getReplyMessageIntent. Neither field is assigned in
     * this class, so both hold the int default 0.
     */
    private int mNotificationId;

    private int mMessageId;


    /**
     * Fetched lazily by whichever of sendNotification or buildMissedCallNotification runs first,
     * then reused.
     */
    private NotificationManager notifManager;

    public static final String KEY_PRESSED_ACTION = "KEY_PRESSED_ACTION";

    /**
     * Static flag set from the TelephonyManager call state on each message: true while ringing or
     * off-hook. The server callback reads it to choose between opening the call screen and posting
     * a missed-call notice.
     */
    public static Boolean isOnCall = false;

    /**
     * The REJECT button's broadcast and mReceiver's IntentFilter both use this action string, and
     * they must match for the broadcast to reach the receiver.
     */
    private static final String DISMISS_ACTION = "DISMISS_ACTION";

    /**
     * Only logs when it receives a broadcast and does nothing with the intent.
     */
    public class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


        Log.d("fcm", "-------------------------------------------------------");
        Log.d("fcm", "onReceive METHOD");
        Log.d("fcm", "-------------------------------------------------------");

         }
    }


    /**
     * Hands a new push token to MainActivity, which waits for it before loading the app.
     */
    @Override
    public void onNewToken(String token) {
        // The action "tokenReceiver" and the extra key "token" must match what the listening side
        // registers for. LocalBroadcastManager keeps the broadcast inside this app's process.
        Intent intent = new Intent("tokenReceiver");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Skips unregistering when no message ever arrived and so no receiver was registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v(TAG, "MyFirebaseMsgService ##### onMessageReceived Fired #####");
        Log.d("fcm", "Message : " + remoteMessage);
        Log.w("fcm", "received notification");
        Log.d("fcm", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("fcm", "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getData().get("body") != null) {
            Log.d("fcm", "Message Notification Body: " + remoteMessage.getData().get("body"));
        }

        if (remoteMessage.getData().get("icon") != null) {
            Log.d("fcm", "Message Notification Icon: " + remoteMessage.getData().get("icon"));
        }

        Log.d("fcm", "Notification Data Large Icon: " + remoteMessage.getData().get("largeIcon"));

        Log.d("fcm", "Notification Data: " + remoteMessage.getData());

        // headsUp is required in every message: a missing or non-numeric value makes parseInt
        // throw before any notification is built. The number later goes to setPriority, so it is
        // expected to be a NotificationCompat priority from -2 to 2.
        Integer headsUp = Integer.parseInt(remoteMessage.getData().get("headsUp"));


      if (remoteMessage.getData().get("largeIcon") != null) {


        Log.d("fcm", "Message Data Large Icon URI PRE STRING: ##[" + remoteMessage.getData().get("largeIcon")+ "]##");

        String imageUri = remoteMessage.getData().get("largeIcon");
        // isCircle is required whenever largeIcon is present. Only the value 1 selects the circle
        // crop, so "0" or "2" keeps the square image.
        Integer isCircle = Integer.parseInt(remoteMessage.getData().get("isCircle"));

        Log.d("fcm", "CIRCLE INT: " + isCircle);

        if (isCircle == 1) {

          // The download blocks, which is allowed because FirebaseMessagingService delivers
          // onMessageReceived off the main thread. If the download returns null, getCircleBitmap
          // returns null too.
          largeIconBitmap = getCircleBitmap(getBitmapfromUrl(imageUri));

        } else {

          largeIconBitmap = getBitmapfromUrl(imageUri);

        }


      } else {

        Log.d("fcm", "Message Data Large Icon is NULL");
          // Resetting is needed because the field outlives the previous message; without it, an
          // earlier message's icon would reappear.
          largeIconBitmap = null;


      }

      if (remoteMessage.getData().get("bigPicture") != null) {

        Log.d("fcm", "Message Data Big Picture URI PRE STRING: ##[" + remoteMessage.getData().get("bigPicture")+ "]##");

        bigPictureBitmap = getBitmapfromUrl(remoteMessage.getData().get("bigPicture"));

      } else {

        Log.d("fcm", "Message Data Big Picture is NULL");

          // Resetting here keeps an earlier message's picture from being reused, which would also
          // choose BigPictureStyle over BigTextStyle.
          bigPictureBitmap = null;


      }


        // The fields are passed in as arguments, so sendNotification works on this message's
        // images.
        sendNotification(remoteMessage, largeIconBitmap, bigPictureBitmap, headsUp);
    }


    /**
     * Create and show a notification for the received FCM message, or handle an incoming call.
     */
    private void sendNotification(RemoteMessage remoteMessage, Bitmap largeIconBitmap, Bitmap bigPictureBitmap, Integer headsUp) {

 Log.v(TAG, "MyFirebaseMsgService ##### sendNotification Fired #####");
 Log.d("fcm", "Message : " + remoteMessage);
 Log.w("fcm", "received notification");

 Log.d("fcm", "From: " + remoteMessage.getFrom());

 Log.d("fcm", "Data: " + remoteMessage.getData());

 Log.d("fcm", "-------------------------------------------------------");
 Log.d("fcm", "Data Message Body: " + remoteMessage.getData().get("body"));
 Log.d("fcm", "Data EXTRA: " + remoteMessage.getData().get("extra"));

 Log.d("fcm", "Data EXTRA: " + remoteMessage.getData().get("extra"));

 Log.d("fcm", "Notification Big Picture (Bitmap): " + bigPictureBitmap);

 Log.d("fcm", "-------------------------------------------------------");

 Log.d("fcm", "-------------------------------------------------------");


TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
Log.d(TAG, "CALL STATE: " + manager.getCallState());

// The call state is read once per message. Ringing and off-hook both count as being on a call, and
// idle or any unknown state counts as free.
switch (manager.getCallState()) {
case TelephonyManager.CALL_STATE_RINGING:
  Log.d(TAG, "CALL STATE: Phone state Ringing");
  isOnCall = true;
  break;

case TelephonyManager.CALL_STATE_IDLE:
  Log.d(TAG, "CALL STATE: Phone state Idle");
  isOnCall = false;
  break;

case TelephonyManager.CALL_STATE_OFFHOOK:
  Log.d(TAG, "CALL STATE: Phone state Off hook");
  isOnCall = true;
  break;

default:
  isOnCall = false;

  Log.d(TAG, "CALL STATE: Phone state default");
  break;
}


 String messageBody = remoteMessage.getData().get("body");

 String title = remoteMessage.getData().get("title");

 // channelId decides which channel is created, which content intent is used and which final branch
 // runs. "Calls", "Messages" and "Meetings" take special paths; every other value is simply
 // posted.
 String channelId = remoteMessage.getData().get("android_channel_id");
 String objectType = remoteMessage.getData().get("objectType");
 String objectHexID = remoteMessage.getData().get("objectHexID");


 Log.d("fcm", "Notification Channel ID: " + channelId);



// id is required; it becomes the notify ID, so messages with the same id replace each other's
// notification.
notificationID = Integer.parseInt(remoteMessage.getData().get("id"));

 String url = remoteMessage.getData().get("url");




 // Default tap target: MainActivity, carrying the payload's url.
 Intent intent = new Intent(this, MainActivity.class);

 intent.putExtra("url", remoteMessage.getData().get("url"));

 int color = getResources().getColor(R.color.colorPrimary);
 // The call screen is started from the service context in the server callback, and starting an
 // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
 Intent i2 = new Intent(getBaseContext(), UnlockScreenActivity.class);
 i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
         | Intent.FLAG_ACTIVITY_CLEAR_TOP
         | Intent.FLAG_ACTIVITY_SINGLE_TOP);

 // Used as the tap target only for the "Meetings" channel.
 Intent i3 = new Intent(getBaseContext(), GroupVideoActivity.class);
 i3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
         | Intent.FLAG_ACTIVITY_CLEAR_TOP
         | Intent.FLAG_ACTIVITY_SINGLE_TOP);

 // Stays empty if extra is missing or its JSON fails before "room" is read; it is then sent empty
 // in the call lookup URL.
 String roomName = "";

 if (remoteMessage.getData().get("extra") != null) {

 Log.d("fcm", "IS IN EXTRAS FOR VIDEO");

 String json = remoteMessage.getData().get("extra");

    try {

      Log.d("fcm", "IN TOP OF TRY");

        // Keys are read in order, and the first missing key throws JSONException and skips the
        // rest. For example, if from_picture is absent, roomName, fromNameOuter and myNameOuter
        // are already set, but i2 and i3 get no extras.
        JSONObject obj = new JSONObject(json);


        String room = obj.getString("room");
        roomName = obj.getString("room");


        String from_name = obj.getString("from_name");
        fromNameOuter = obj.getString("from_name");

        String to_name = obj.getString("to_name");
        myNameOuter = obj.getString("to_name");
        String from_picture = obj.getString("from_picture");

        String to_userHexID = obj.getString("to_userHexID");
        String from_userHexID = obj.getString("from_userHexID");
        String companyHexID = obj.getString("companyHexID");

        // getInt also accepts a numeric string; only the value 1 turns the camera on.
        Integer cameraOnRaw = obj.getInt("cameraOn");

        Boolean cameraOnBool = false;

        if (cameraOnRaw == 1) {

          cameraOnBool = true;

        }

        Log.d("fcm", "----- Data EXTRA: -----" + remoteMessage.getData().get("extra"));

        Log.d("fcm", "CAMERA ON RAW:"+cameraOnRaw);

        Log.d("fcm", "CAMERA ON BOOL:"+cameraOnBool);


        Log.d("fcm", "ROOM: "+room);
        Log.d("fcm", "USERNAME:"+from_name);
        Log.d("fcm", "USERHEXID"+to_userHexID);
        Log.d("fcm", "ADDED NOTIFICATION EXTRA");
        Log.d("fcm", "IN TRY SECTION");

        Log.d("fcm", "-------------------------------------------------------");



        Log.d("fcm", "-------------------------------------------------------");

        i2.putExtra("roomName", room);
        i2.putExtra("userName", from_name);
        i2.putExtra("myName", to_name);
        i2.putExtra("cameraOn", cameraOnBool);
        i2.putExtra("userPicture", from_picture);
        i2.putExtra("userHexID", to_userHexID);
        i2.putExtra("inviterUserHexID", from_userHexID);
        i2.putExtra("companyHexID", companyHexID);

        Log.d("fcm", "ADDING VALUE TO EXTRAS - NOTIFICATION: " + notificationID);
        // The call screen receives the same ID the notification was posted under.
        i2.putExtra("notificationID", notificationID);
        i2.putExtra("url", url);

        // The group-video screen needs only the room, the user, the camera flag and the
        // notification ID.
        i3.putExtra("roomName", room);
        i3.putExtra("userHexID", to_userHexID);
        i3.putExtra("cameraOn", cameraOnBool);
        i3.putExtra("notificationID", notificationID);




   }
   catch (JSONException e) {

       Log.d("fcm", "JSON EXCEPTION: " + e);

   }



 } else {

   Log.d(TAG, "message.getData().get(\"extra\") is NULL");

   // With an empty name, the participant loop in the server callback matches only a participant
   // whose fullName is also empty.
   myNameOuter = "";

 }



      // Registered once while the service runs, and unregistered in onDestroy. The receiver
      // catches the broadcast fired by the REJECT action.
      if (mReceiver == null) {
        IntentFilter filter = new IntentFilter(DISMISS_ACTION);
        mReceiver = new NotificationCancelReceiver();
        registerReceiver(mReceiver, filter);
      }

      Log.d("fcm", "-------------------------------------------------------");
      Log.d("fcm", "mReceiver: " + mReceiver);

      Log.d("fcm", "-------------------------------------------------------");

      // The request code is the low 28 bits of the current time, a value from 0 to 268435455.
      // Different codes together with FLAG_CANCEL_CURRENT stop a later notification from replacing
      // an earlier one's url extra.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent,
                      PendingIntent.FLAG_CANCEL_CURRENT);

      Intent dismissIntent = new Intent();
      dismissIntent.setAction(DISMISS_ACTION);
      // Every REJECT button shares request code 0 with FLAG_UPDATE_CURRENT; the intent carries no
      // extras, so sharing one PendingIntent loses nothing.
      PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);


      if (notifManager == null) {


          notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      }

      // Channels exist only from Android O; below that the builder ignores the channel ID.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


        // getNotificationChannel returns null for a channel never created. Each channel is created
        // once, and on the device its importance cannot be changed by the app afterwards.
        NotificationChannel existingChannel = notifManager.getNotificationChannel(channelId);



        if (existingChannel == null) {


          // Only these six IDs create a channel. On Android O and later, a notification posted to
          // a channel that does not exist is not shown.
          if (channelId.equals("Application")){


              String id = "Application";
              CharSequence name = "Application";
              String description = "Application level notifications";
              int importance = NotificationManager.IMPORTANCE_LOW;
              NotificationChannel mChannel = new NotificationChannel(id, name, importance);
              mChannel.setDescription(description);
              mChannel.enableVibration(true);
              notifManager.createNotificationChannel(mChannel);



          }



          if (channelId.equals("General")) {

            String id = "General";
          	CharSequence name = "General";
          	String description = "General Notifications";
          	int importance = NotificationManager.IMPORTANCE_DEFAULT;
          	NotificationChannel mChannel = new NotificationChannel(id, name, importance);
          	mChannel.setDescription(description);
          	mChannel.enableVibration(true);
          	notifManager.createNotificationChannel(mChannel);

          }

          if (channelId.equals("Messages")) {

            String id = "Messages";
            CharSequence name = "Messages";
            String description = "Message Notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            notifManager.createNotificationChannel(mChannel);

          }

          if (channelId.equals("Following")) {

            String id = "Following";
            CharSequence name = "Following";
            String description = "Items that I am following.";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            notifManager.createNotificationChannel(mChannel);

          }

          if (channelId.equals("Meetings")) {

            String id = "Meetings";
            CharSequence name = "Meetings";
            String description = "Group Chat Notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            notifManager.createNotificationChannel(mChannel);

          }

          if (channelId.equals("Calls")) {

            String id = "Calls";
            CharSequence name = "Calls";
            String description = "0";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            notifManager.createNotificationChannel(mChannel);


          }




        }

      }






     // Meetings notifications open the group-video screen instead of MainActivity, with the same
     // time-based request code.
     if (channelId.equals("Meetings")) {


       pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), i3,
                       PendingIntent.FLAG_CANCEL_CURRENT);

     }






     NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

     notificationBuilder.setContentTitle(title)
         .setSmallIcon(R.drawable.ic_stat_vocoliman)
         .setContentText(messageBody)
         .setColor(color)
         .setDefaults(Notification.DEFAULT_ALL)
         .setAutoCancel(true)
         .setContentIntent(pendingIntent)
         .setTicker(messageBody);

         // On Android O and later, the channel's importance governs the notification instead of
         // this priority.
         notificationBuilder.setPriority(headsUp);



       if (largeIconBitmap != null) {

         notificationBuilder.setLargeIcon(largeIconBitmap);

       }



       // A big picture, when one was downloaded, replaces the expanded text view; otherwise the
       // full body is shown as expandable text.
       if (bigPictureBitmap != null) {

         notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
             .bigPicture(bigPictureBitmap));

       } else {

         notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
             .bigText(messageBody));

       }

     // Built before the Calls branch adds its actions; only the non-Calls branch posts this
     // object.
     Notification buildNotification = notificationBuilder.build();
     Log.d(TAG, "ARE WE GETTING HERE");

     Log.d(TAG, "CALL TYPE: " + channelId);

     // The Calls branch posts nothing directly. It asks the server whether this user is still
     // expected in the call and decides in the callback.
     if (channelId.equals("Calls")) {
       Log.d(TAG, "IN CALLS SECTION");

       if (remoteMessage.getData().get("extra") != null) {


       // ANSWER reuses the MainActivity content intent, because "Calls" is not "Meetings".
       notificationBuilder.addAction (0, "ANSWER",
                pendingIntent);


       notificationBuilder.addAction (0, "REJECT",
                dismissPendingIntent);



        // With auto-cancel off, tapping the notification does not clear it.
        notificationBuilder.setAutoCancel(false);


       }


       Context appContext = getApplicationContext();
       // The file is named after the package and also holds the credentials read below.
       SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(appContext.getPackageName(), MODE_PRIVATE);

       // Defaults to false when the flag was never stored, and is forwarded to the call screen.
       Boolean isAppStarted = prefs.getBoolean("isAppStarted", false);

       i2.putExtra("isAppStarted", isAppStarted);

       Log.d(TAG, " Lifecycle Event: IS APP STARTED: " + isAppStarted);



       Log.d(TAG, "THE LOG TYPE IS CALLS!");

       if (intent != null) {

         // The server base address is kept through MainActivity's defaults, separate from this
         // preferences file.
         String defaultServer = MainActivity.getDefaults("default_server", getApplicationContext());

         // A value never stored arrives as the literal "DEFAULT".
         String userHexID = prefs.getString("userHexID", "DEFAULT");
         String encKey = prefs.getString("key", "DEFAULT");
         String secret = prefs.getString("secret", "DEFAULT");
         String companyHexID = prefs.getString("companyHexID", "DEFAULT");


           // roomName selects which call the server returns for this user.
           final String rawUrlString = defaultServer+"/api/json/get.php?module=GetCallCollection&searchType=Call&key="+encKey+"&company="+companyHexID+"&secret="+secret+"&user="+userHexID+"&userHexID="+userHexID+"&roomName="+roomName;

           // Key and secret are left out of the logged URL
           final String loggedUrlString = defaultServer+"/api/json/get.php?module=GetCallCollection&searchType=Call&company="+companyHexID+"&user="+userHexID+"&userHexID="+userHexID+"&roomName="+roomName;

           Log.d(TAG, "~~~RAW URL STRING: " + loggedUrlString);

           Log.d(TAG, "~~~LOADING: " + loggedUrlString);

           // Ion runs the GET asynchronously, so the callback runs after sendNotification has
           // returned and reads isOnCall, myNameOuter, fromNameOuter and notificationID as they
           // are at that moment.
           Ion.with(getApplicationContext())
           .load(rawUrlString)
           .asString()
           .setCallback(new FutureCallback<String>() {
             @Override
             public void onCompleted(Exception e, String result) {

               Log.d(TAG, "LOAD CALL URL: " + loggedUrlString);


                 if (e == null) {


                   try {

                     // The expected reply is an array whose first element holds a CONTENT array
                     // whose first element is the call, with participants and status. Any other
                     // shape throws JSONException, and nothing is shown.
                     JSONArray jsonArray = new JSONArray(result);
                     JSONObject jsonObject = jsonArray.getJSONObject(0);

                     JSONArray content = jsonObject.getJSONArray("CONTENT");

                     JSONObject callInfo = content.getJSONObject(0);

                     Log.d(TAG, "CALL CONTENT OBJECT: " + callInfo);

                     JSONArray participants = callInfo.getJSONArray("participants");

                     // Participants are matched to this user by comparing fullName with to_name
                     // from the message, not by ID.
                     for (int i=0; i < participants.length(); i++) {

                      JSONObject participant = participants.getJSONObject(i);
                      String fullName = participant.getString("fullName");
                      String participantStatus = participant.getString("status");

                      Log.d(TAG, "PARTICIPANT NAME: " + fullName);
                      Log.d(TAG, "PARTICIPANT status: " + participantStatus);
                      Log.d(TAG, "MY NAME:" + myNameOuter);

                      if (fullName.equals(myNameOuter)) {

                        // A "connected" or "completed" status for this user ends the callback with
                        // nothing shown. Any other status shows the call screen or a missed-call
                        // notice once, and ends the callback too.
                        if (participantStatus.equals("connected")) {

                          return;

                        } else if (participantStatus.equals("completed")) {

                          return;

                        } else {

                          if (!isOnCall) {

                            startActivity(i2);

                          } else {

                            buildMissedCallNotification(null, fromNameOuter);


                          }

                          return;

                        }

                      }



                     }


                     // Reached only when no participant matched this user's name; the call's
                     // overall status then decides.
                     String callStatus = callInfo.getString("status");

                    // A completed call shows nothing; any other status is treated like a pending
                    // invitation.
                    if (callStatus.equals("completed")) {

                      Log.d(TAG, "~~~ERROR: ");

                      Log.d(TAG, "CALL STATUS COMPLETED");

                      Log.d(TAG, "CALL STATUS: `" + callStatus + "`");



                    } else {


                      Log.d(TAG, "----------------------------");

                      Log.d(TAG, "OTHER CALL STATUS");

                      Log.d(TAG, "CALL STATUS: `" + callStatus + "`");

                      Log.d(TAG, "----------------------------");

                      // Same choice as for a matched participant: open the call screen when the
                      // phone is free, otherwise name the caller in a missed-call notice.
                      if (!isOnCall) {

                        startActivity(i2);

                      } else {

                        buildMissedCallNotification(null, fromNameOuter);


                      }



                    }

                   }

                   catch (JSONException e2) {


                    // A malformed reply is only logged, so the user sees neither the call screen
                    // nor a notice.
                    Log.d(TAG, "~~~JSON ERROR: " + e2);


                  }


               } else {

                 // A network failure is only logged as well.
                 Log.d(TAG, "in else block, e:" + e);

               }
             }
         });


       }




     } else {

       // Only "Messages" on Android O and later gets the reply-capable chat notification; below O
       // it is posted like any other channel.
       if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           if (channelId.equals("Messages")) {



           android8ChatMethod(pendingIntent, channelId, objectType, objectHexID, title, messageBody, url, largeIconBitmap);

           } else {

             notifManager.notify(notificationID, buildNotification);

           }
       } else {

         notifManager.notify(notificationID, buildNotification);

      }

   }

    }


/**
 * Posts a chat notification with an inline "Reply" action; below Android O it does nothing. It
 * uses the platform Notification.Builder because the RemoteInput and Action types here are the
 * platform ones.
 */
public void android8ChatMethod(PendingIntent contentIntent, String channelId, String objectType, String objectHexID, String title, String messageBody, String url, Bitmap largeIconBitmap) {

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        RemoteInput remoteInput =
            new RemoteInput.Builder(KEY_TEXT_REPLY)
            .setLabel("REPLY")
            .build();



        // The extras let the reply receiver know which object and which notification the reply
        // belongs to.
        Intent replyIntent = NotificationBroadcastReceiver.getReplyMessageIntent(this, mNotificationId, mMessageId);

        Intent resultIntent = new Intent (this, MainActivity.class);

        replyIntent.putExtra("url", url);

        replyIntent.putExtra("objectType", objectType);
        replyIntent.putExtra("objectHexID", objectHexID);
        replyIntent.putExtra("notificationID", notificationID);

        // Create the PendingIntent object.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(
                        getApplicationContext(),
                        notificationID,
                        replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // replyPendingIntent uses notificationID as its request code with FLAG_UPDATE_CURRENT, so
        // chats with different IDs keep separate reply intents while a repeat ID refreshes the
        // extras.
        Notification.Action.Builder action = new Notification.Action.Builder(android.R.drawable.sym_action_chat,
                    "Reply", replyPendingIntent)
                    .addRemoteInput(new RemoteInput.Builder(KEY_QUICK_REPLY_TEXT)
                    .setLabel("Quick reply")
                    .build());


        int color = getResources().getColor(R.color.colorPrimary);

        // Tapping opens the caller-supplied intent, MainActivity with the url. The channel must
        // already exist, which sendNotification ensures for "Messages".
        final Notification notif = new Notification.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_vocoliman)
            .setColor(color)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setContentIntent(contentIntent)
            // reply action
            .addAction(action.build())
            .setLargeIcon(largeIconBitmap)
            .build();

        // Issue the notification.
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // Posting under notificationID replaces an earlier chat notification with the same payload
        // id.
        notificationManager.notify(notificationID, notif);
    }
}

/**
 * Posts a "Missed call" notice naming the caller on the General channel; it is called from the
 * call-status callback when the phone is busy.
 */
public void buildMissedCallNotification(Bitmap largeIcon, String from_name) {


  // The channel is fixed, so only the General branch below can create a channel here, with default
  // importance.
  String channelId = "General";

  int color = getResources().getColor(R.color.colorPrimary);

  // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity instance forward instead of stacking
  // a new one.
  PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
          Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_CANCEL_CURRENT);

  Intent i2 = new Intent(getBaseContext(), UnlockScreenActivity.class);
  i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);

  Intent i3 = new Intent(getBaseContext(), GroupVideoActivity.class);
  i3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);


 if (notifManager == null) {

      notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

 }

 if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

   NotificationChannel existingChannel = notifManager.getNotificationChannel(channelId);

   if (existingChannel == null) {

     if (channelId.equals("Application")){


         String id = "Application";
         CharSequence name = "Application";
         String description = "Application level notifications";
         int importance = NotificationManager.IMPORTANCE_LOW;
         NotificationChannel mChannel = new NotificationChannel(id, name, importance);
         mChannel.setDescription(description);
         mChannel.enableVibration(true);
         notifManager.createNotificationChannel(mChannel);



     }



     if (channelId.equals("General")) {

       String id = "General";
       CharSequence name = "General";
       String description = "General Notifications";
       int importance = NotificationManager.IMPORTANCE_DEFAULT;
       NotificationChannel mChannel = new NotificationChannel(id, name, importance);
       mChannel.setDescription(description);
       mChannel.enableVibration(true);
       notifManager.createNotificationChannel(mChannel);

     }}
 }





    if (channelId.equals("Meetings")) {

      pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), i3,
                      PendingIntent.FLAG_CANCEL_CURRENT);

    }


    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

    notificationBuilder.setContentTitle("Missed call")
        .setSmallIcon(R.drawable.ic_stat_vocoliman)
        .setContentText("You missed a call from "+from_name+".")
        .setColor(color)
        .setDefaults(Notification.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setTicker("Missed call");

        // High priority applies below Android O; from O on, the General channel's importance
        // governs.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

      if (largeIcon != null) {

        notificationBuilder.setLargeIcon(largeIcon);

      }




    Notification buildNotification = notificationBuilder.build();
    Log.d(TAG, "ARE WE GETTING HERE");

    Log.d(TAG, "CALL TYPE: " + channelId);

    Log.d(TAG, "BUILDER: " + notificationBuilder);

    Log.d(TAG, "NOTIF MANAGER: " + notifManager);

    // Uses the ID from the most recent message, so the notice replaces whatever notification was
    // last posted under that ID.
    notifManager.notify(notificationID, buildNotification);


}

/**
 * Blocking download; must run off the main thread. It returns null on any exception, such as a
 * null or malformed URL or a network error, and decodeStream also returns null for data it cannot
 * decode.
 */
public Bitmap getBitmapfromUrl(String imageUrl) {
  Log.d(TAG, "#### getBitmapFromUrl: " + imageUrl + " Method.");
    try {
        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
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
 * Renders the drawable at its intrinsic size. createBitmap throws when either size is zero or
 * negative, as with drawables that report -1.
 */
@NonNull
private Bitmap getBitmapFromDrawable(@NonNull Drawable drawable) {
    final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bmp);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bmp;
}

/**
 * Crops the image to the largest oval that fits its bounds: a 200×100 image becomes a 200×100
 * ellipse on a transparent background, not a circle.
 */
private Bitmap getCircleBitmap(Bitmap bitmap) {

  // A failed download leaves nothing to crop
  if (bitmap == null) {
    return null;
  }

  final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
          bitmap.getHeight(), Bitmap.Config.ARGB_8888);

  final Canvas canvas = new Canvas(output);

  final int color = Color.RED;
  final Paint paint = new Paint();

  final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
  final RectF rectF = new RectF(rect);

  paint.setAntiAlias(true);
  // Starts from fully transparent pixels so everything outside the oval stays clear.
  canvas.drawARGB(0, 0, 0, 0);
  paint.setColor(color);
  // Only the oval's alpha matters; the red is replaced in the next step.
  canvas.drawOval(rectF, paint);

  // SRC_IN keeps the photo's pixels only where the oval was drawn, giving the crop.
  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
  canvas.drawBitmap(bitmap, rect, rect, paint);

  // The input bitmap is freed here, so callers must not use it after this call.
  bitmap.recycle();

  return output;

}


}
