/*
 * Shows a full-screen incoming-call screen over the lock screen, rings or vibrates according to
 * the ringer mode, and lets the user answer into VideoActivity or dismiss. onCreate reads the call
 * details from the launching intent's extras, cancels the matching notification, starts the sound
 * or vibration, and begins polling the server every two seconds through updateStatus. When a poll
 * shows this user connected or completed, or the whole call completed, the ringing stops and the
 * screen finishes; a completed call also posts a missed-call notification once the caller's
 * picture has been downloaded on a background task. The vib and ringtone fields are the shared
 * state that every stop path cancels. The activity also observes the process lifecycle and stores
 * whether the app is in the foreground under isAppStarted in shared preferences.
 */
package com.cyratec.cyratec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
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
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockScreenActivity extends AppCompatActivity implements LifecycleObserver {

    private static final String TAG = "UnlockScreenActivity";

    /**
     * These three values are sent as query parameters on every server request, and
     * redactCredentials masks them before any URL is logged.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String API_SECRET = "YOUR_API_SECRET";
    private static final String API_USER = "YOUR_API_USER";

    private FloatingActionButton dismissCallActionFab, answerCallActionFab;
    /**
     * Filled from the intent extras in onCreate; userPicture, callerName and userNameTitle can
     * later be replaced by the call-originator branch or by the user lookup, and the replaced
     * values are what the answer intent and the missed-call notification use.
     */
    private String roomName, userName, userHexID, myName, userPicture, companyHexID,inviterUserHexID,clickURL,callerName;
    private String userNameTitle;
    private String userIdentityString;
    /**
     * Id of the incoming-call notification, which onCreate cancels; the missed-call notification
     * is posted under the same id.
     */
    private Integer notificationID;
    private HashMap userIdentityMap;
    /**
     * Read with Bundle.getBoolean, so a missing key gives false rather than null.
     */
    private Boolean cameraOn,isAppStarted;
    /**
     * Set only in onCreate when the ringer mode calls for vibration, so every stop path checks for
     * null before cancelling.
     */
    private Vibrator vib;
    private Ringtone ringtone;
    private NotificationManager notifManager;
    /**
     * Circular copy of the caller's picture used as the missed-call notification's large icon;
     * null when the download failed.
     */
    Bitmap largeIconBitmap;



    /**
     * Measured from the end of one updateStatus call; the request itself is asynchronous, so a
     * slow reply can still be pending when the next poll starts.
     */
    private int mInterval = 2000; // 2 seconds between call status checks
    /**
     * Created in onCreate on the main thread before polling starts, so the polls run on the UI
     * thread's looper.
     */
    Handler statusHandler;


    /**
     * Each run polls once and then queues itself again, so the chain continues until
     * stopRepeatingTask removes the pending post, which onDestroy does.
     */
    Runnable mStatusChecker = new Runnable() {
    @Override
    public void run() {
        try {
            updateStatus();
        } finally {
            // Always reschedule, even if the update throws an exception
            statusHandler.postDelayed(mStatusChecker, mInterval);
        }
    }
    };

    /**
     * Non-null while the ringer loop should continue; the stop paths remove its callbacks first
     * and then null it, and the Runnable checks it before reposting.
     */
    Handler ringerHandler;

    /**
     * Does no work apart from reposting itself every 35000 ms (35 seconds) while ringerHandler is
     * set; the ringtone and vibration run on their own and are stopped separately.
     */
    Runnable mRinger = new Runnable() {
    @Override
    public void run() {
        if(ringerHandler!=null) {
            ringerHandler.postDelayed(mRinger, 35000);
        }
    }
    };

    /**
     * Refreshes isAppStarted from the intent extras and logs it before finishing, so the extras
     * must be non-null here. Finishing does not stop the polling directly; that happens in
     * onDestroy.
     */
    void closeView() {
        Log.d(TAG,"CLOSE VIEW");

        Bundle extras = getIntent().getExtras();
        isAppStarted = extras.getBoolean("isAppStarted");
        Log.d(TAG,"isAppStarted:"+isAppStarted);

        finish();
    }


    /**
     * Runs the first poll immediately instead of after a delay; statusHandler must already exist,
     * because the Runnable posts to it in its finally block.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        statusHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Calling run directly queues the first repeat 35 seconds later; ringerHandler must be set
     * before this, as onCreate does, or nothing is queued.
     */
    void startRingerTask() {
        mRinger.run();
    }

    void stopRingerTask() {
        if (ringerHandler != null) {
            ringerHandler.removeCallbacks(mRinger);
        }
    }

    // Hides the API credentials before a URL is logged
    private static String redactCredentials(String url) {
        return url.replace(API_KEY, "***").replace(API_SECRET, "***").replace(API_USER, "***");
    }



    /**
     * Does nothing when companyHexID or userHexID is null, although the poll chain still
     * reschedules itself. Otherwise it fetches the call collection for roomName and expects a JSON
     * array whose first element holds a CONTENT array, whose first element is the call, with a
     * participants array and an overall status.
     */
    void updateStatus() {

        if(companyHexID !=null && userHexID != null) {

            // The base address comes from the stored default_server setting, and the query values
            // are concatenated as they are.
            final String urlString = MainActivity.getDefaults("default_server", getApplicationContext())+"/api/json/get.php?module=GetCallCollection&searchType=Call&key=" + API_KEY + "&company=" +companyHexID+"&secret=" + API_SECRET + "&user=" + API_USER + "&userHexID="+userHexID+"&roomName="+roomName;
            Log.d(TAG, "~~~RAW URL STRING: " + redactCredentials(urlString));

            Log.d(TAG, "~~~LOADING: " + redactCredentials(urlString));

            // Ion runs the request asynchronously and reports either an exception or the response
            // body to onCompleted.
            Ion.with(this)
                    .load(urlString)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String callJSON) {
                    Log.d(TAG, "LOAD CALL URL: "+ redactCredentials(urlString));

                    if (e == null) {
                        try {
                            // A missing key, an empty array or a non-JSON body throws
                            // JSONException, which lands in the catch below that stops the ringing
                            // and closes the screen.
                            JSONArray callData = new JSONArray(callJSON);
                            JSONObject callObject = callData.getJSONObject(0);
                            JSONArray contentArray = callObject.getJSONArray("CONTENT");

                            JSONObject callStatusObject = contentArray.getJSONObject(0);

                            Log.d(TAG, "CALL CONTENT OBJECT: " + callStatusObject);


                            JSONArray callParticipants = callStatusObject.getJSONArray("participants");
                            for (int i = 0; i < callParticipants.length(); i++) {
                                JSONObject participant = callParticipants.getJSONObject(i);
                                String participantName = participant.getString("fullName");
                                String participantStatus = participant.getString("status");


                                Log.d(TAG, "PARTICIPANT NAME: " + participantName);
                                Log.d(TAG, "PARTICIPANT status: " + participantStatus);

                                Log.d(TAG,"MY NAME:"+myName);
                                // This user is found by display name, not by ID, so every
                                // participant sharing that fullName matches; a null myName
                                // matches no one.
                                if(participantName.equals(myName)){

                                    // connected means the call was picked up on another device, so
                                    // the screen closes without a missed-call notification.
                                    if(participantStatus.equals("connected")) {
                                          stopRingerTask();
                                          ringerHandler = null;
                                          if(vib!=null) {
                                            vib.cancel();
                                          }
                                          if(ringtone!=null) {
                                           ringtone.stop();
                                          }
                                            //Call was answered on another device
                                           closeView();
                                    }
                                    // closeView only finishes the activity and does not return, so
                                    // the loop and the call-level status check below still run
                                    // after this; a call that is also completed overall still gets
                                    // a missed-call notification.
                                    if(participantStatus.equals("completed")) {
                                          stopRingerTask();
                                          ringerHandler = null;
                                          if(vib!=null) {
                                            vib.cancel();
                                          }
                                          if(ringtone!=null) {
                                            ringtone.stop();
                                          }
                                        //Call was canceled
                                        closeView();
                                    }

                                }

                            }
                            // Only "completed" ends the screen from here; any other value, such as
                            // a call still ringing, is logged and the next poll checks again.
                            String callStatus = callStatusObject.getString("status");

                            if(callStatus.equals("completed")) {
                                //Show missed call notification
                                Log.d(TAG, "CALL STATUS COMPLETED: `" + callStatus +"`");

                                // The notification is built only after the picture download
                                // finishes on a background task, so it can appear after the
                                // activity has already finished.
                                sendUpdateForMissedCall();

                                stopRingerTask();
                                ringerHandler = null;
                                if(vib!=null) {
                                    vib.cancel();
                                }
                                if(ringtone!=null) {
                                    ringtone.stop();
                                }
                                closeView();


                            }else{
                                Log.d(TAG, "----------------------------");
                                Log.d(TAG, "aaaaaaaCALL STATUS NOT IN PROGRESS");
                                Log.d(TAG, "CALL STATUS: `" + callStatus +"`");
                                Log.d(TAG, "----------------------------");
                            }

                        } catch (JSONException jsone) {
                            // A malformed reply is handled like an ended call: ringing stops and
                            // the screen closes, but no missed-call notification is sent.
                            Log.d(TAG, "~~~JSON ERROR: " + jsone);

                            stopRingerTask();
                            ringerHandler = null;
                            if(vib!=null) {
                                vib.cancel();
                            }
                            if(ringtone!=null) {
                                ringtone.stop();
                            }
                            closeView();

                        }
                    } else {
                        // A failed request is treated the same way as a malformed reply: the
                        // ringing stops and the screen closes with no notification.
                        stopRingerTask();
                        ringerHandler = null;
                        if(vib!=null) {
                            vib.cancel();
                        }
                        if(ringtone!=null) {
                            ringtone.stop();
                        }
                        closeView();
                    }
                }
            });
        }
        Log.d(TAG, "~~~AT BOTTOM OF LOGIC: ");
    }

    /**
     * Downloads and decodes the image with a blocking connection, so it has to be called off the
     * main thread, where Android forbids network access. Any exception gives null, and
     * decodeStream also returns null for data it cannot decode.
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
            Log.d(TAG, "#### getBitmapFromUrl Bitmap: " + bitmap);
            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "#### getBitmapFromUrl Exeception: " + e);
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Draws an opaque oval filling the bitmap's bounds, then SRC_IN keeps the source pixels only
     * where the oval was drawn, giving a circle for square images and an ellipse otherwise; a
     * 200x100 picture becomes a 200-wide, 100-tall ellipse. The input is recycled, so callers must
     * not use it afterwards, and a null input throws.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Log.d(TAG, "### BITMAP:" + bitmap);
        final Bitmap output = Bitmap.createBitmap( bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Starts fully transparent so everything outside the oval stays at alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the oval's alpha matters; SRC_IN replaces the red with the source bitmap's pixels.
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return output;
    }

    /**
     * Starts the picture download; DownloadIconTask then calls buildMissedCallNotification on the
     * main thread with the decoded bitmap, or with null if the download failed.
     */
    protected void sendUpdateForMissedCall() {

        Log.d(TAG, "USER PICTURE:" + userPicture);
        new DownloadIconTask().execute(userPicture);
    }

    /**
     * Builds and posts the missed-call notification, whose tap opens MainActivity with clickURL,
     * on the General channel, creating the channel first on Android O and later if it is missing.
     */
    public void buildMissedCallNotification(Bitmap bitmap) {
        this.largeIconBitmap = bitmap != null ? getCircleBitmap(bitmap) : null;

        // Masking keeps the low 28 bits, so the request code is always a non-negative int from 0
        // to 268435455.
        final int notificationId = (int) (System.currentTimeMillis() & 0xfffffff);

        final Intent callIntent = new Intent(this, MainActivity.class);

        final Intent mainIntent = new Intent(getBaseContext(), UnlockScreenActivity.class);

        final Intent videoGroupCallIntent = new Intent(getBaseContext(), GroupVideoActivity.class);

        callIntent.putExtra("url", clickURL);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack and
        // hands it the url extra instead of creating a second copy.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        videoGroupCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent=null;

        final int color = getResources().getColor(R.color.colorPrimary);
        // With this value, the content intent is built from callIntent, and only the General
        // branch of the channel setup applies.
        final String channelName = "General";


        // Create the PendingIntent
        // If we are a meeting, direct into the meetings view
        if (channelName.equals("Meetings")) {
            contentIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), videoGroupCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // If not a meeting, general
        if(contentIntent==null){
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so
            // the url extra is always the current one.
            contentIntent = PendingIntent.getActivity(this, notificationId, callIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
        }

        // OREO Specific Stuff
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Check if notification channel exists and if not create one
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(channelName);

            // The channel is created only once; later runs find it and keep whatever settings the
            // user has changed on it.
            if (notificationChannel == null) {
                if(channelName.equals("Application")) {
                    NotificationChannel appNotificationChannel = new NotificationChannel("Application", "Application", NotificationManager.IMPORTANCE_LOW);
                    appNotificationChannel.setDescription("Application level notifications");
                    appNotificationChannel.enableVibration(true);
                    notifManager.createNotificationChannel(appNotificationChannel);
                }

                if(channelName.equals("General")) {
                    NotificationChannel generalNotificationChannel = new NotificationChannel("General", "General", NotificationManager.IMPORTANCE_DEFAULT);
                    generalNotificationChannel.setDescription("General Notifications");
                    generalNotificationChannel.enableVibration(true);
                    notifManager.createNotificationChannel(generalNotificationChannel);
                }
            }
        }

        // Create the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelName);
        // setAutoCancel removes the notification when it is tapped, and DEFAULT_ALL applies the
        // default sound, vibration and lights on versions that do not use channels.
        builder.setContentTitle("Missed call")
                .setSmallIcon(R.drawable.ic_stat_vocoliman)
                .setContentText("You missed a call from " + callerName + ".")
                .setColor(color)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setTicker("Missed call");

        // High priority affects versions before Android O; from O on, the channel's importance
        // decides how the notification is shown.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if(this.largeIconBitmap!=null) {
            builder.setLargeIcon(this.largeIconBitmap);
        }

        Notification notif = builder.build();

        Log.d(TAG, "ARE WE GETTING HERE");
        Log.d(TAG, "CALL TYPE: " + channelName);
        Log.d(TAG, "BUILDER: " + builder);
        Log.d(TAG, "NOTIF MANAGER: " + notifManager);

            // Posted under the incoming-call notification's id from the extras, so it takes the
            // place of any notification still shown with that id.
            notifManager.notify(notificationID, notif);
    }

    /**
     * The sound and vibration start before the extras are read, so they begin even when the intent
     * has no extras; only with extras are the layout, polling and buttons set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A newly added observer receives catch-up events up to the process's current state, so
        // setStarted can run here straight away; onDestroy removes the observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


        // Has to come before setContentView or the window feature cannot be changed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On Android O and later, the importance of the "Calls" channel decides whether to ring at
        // all; if the user turned the channel off, there is no sound or vibration. Silent mode
        // also gives neither.
        String channelName = "Calls";
        //Check the calls notification channel before ringing
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(channelName);

            // Assumes the "Calls" channel already exists; getNotificationChannel returns null when
            // it has not been created.
            int importance = notificationChannel.getImportance();

            if (importance != NotificationManager.IMPORTANCE_NONE) {
                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:

                        try {
                            // Vibration follows the channel's own vibration setting as well as the
                            // ringer mode. One pass of the pattern lasts 3480 ms.
                            if (notificationChannel.shouldVibrate()) {
                                // Start without a delay
                                // Each element then alternates between vibrate, sleep, vibrate, sleep...
                                long[] pattern = {0, 500, 110, 500, 110, 200, 110, 200, 110, 170, 40, 170, 40, 500, 110, 500, 110, 0, 0};

                                // Repeat from index 1 until cancelled

                                vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                VibrationEffect effect = VibrationEffect.createWaveform(pattern, 1);
                                vib.vibrate(effect);

                            }

                        } catch(Exception e) {

                        }

                        break;
                    case AudioManager.RINGER_MODE_NORMAL:


                        try {
                            // The default ringtone is used; any failure is swallowed so the call
                            // screen still appears without sound.
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            ringtone.play();

                        } catch(Exception e) {

                        }

                        break;
                }
            }
        }else{
            // Before Android O there is no channel to check, so the ringer mode alone decides.
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    // Start without a delay
                    // Each element then alternates between vibrate, sleep, vibrate, sleep...
                    long[] pattern = {0, 500, 110, 500, 110, 200, 110, 200, 110, 170, 40, 170, 40, 500, 110, 500, 110, 0, 0};

                    // Repeat from index 1 until cancelled

                    vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // The older vibrate call takes the same pattern and repeat index as the
                    // waveform used on newer versions.
                    vib.vibrate(pattern, 1);


                    break;
                case AudioManager.RINGER_MODE_NORMAL:

                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    ringtone.play();

                    break;
            }
        }




        // Logs every extra with its runtime type to help trace what the launching notification
        // passed in.
        Bundle b = getIntent().getExtras();
        if(b != null)
            for (String key : b.keySet()) {
                Object value = b.get(key);
                Log.d(TAG, String.format("%s %s (%s)", key,
                        value, value == null ? null : value.getClass().getName()));
            }

        Bundle extras = getIntent().getExtras();
        // Without extras, only the ringer task below is set up; no layout, buttons or polling are
        // created.
        if (extras == null) {
            roomName = null;
        } else {
            roomName           = extras.getString("roomName");
            userName           = extras.getString("userName");
            userHexID          = extras.getString("userHexID");
            myName             = extras.getString("myName");
            userPicture        = extras.getString("userPicture");
            // getInt returns 0 when the key is missing, so the cancel below and the later notify
            // then use id 0.
            notificationID     = extras.getInt("notificationID");
            companyHexID       = extras.getString("companyHexID");
            inviterUserHexID   = extras.getString("inviterUserHexID");
            cameraOn           = extras.getBoolean("cameraOn");
            isAppStarted       = extras.getBoolean("isAppStarted");

            userNameTitle      = userName;
            callerName      = userName;



            Log.d(TAG,"CALLER NAME: " + callerName);

            clickURL           = extras.getString("url");

            NotificationManager mNM= (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // Removes the incoming-call notification now that the full-screen view is showing.
            mNM.cancel(this.notificationID);

            // The handler has to exist before startRepeatingTask, whose Runnable posts to it.
            statusHandler = new Handler();
            startRepeatingTask();


            Log.d("fcm", "NOTIFICATION ID IN EXTRAS: " + notificationID);

            Log.d("fcm", "USER PICTURE URL: " + userPicture);



            String isCallOriginator = extras.getString("isCallOriginator");
            Log.d("fcm", "IS CALL ORIGINATOR: " + isCallOriginator);

            // Lets the screen appear over the lock screen, wake the display, stay on while ringing
            // and dismiss a non-secure keyguard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |

                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


            setContentView(R.layout.activity_unlock_screen);
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            dismissCallActionFab  = findViewById(R.id.dismissFab);
            answerCallActionFab  = findViewById(R.id.answerFab);

            // Configure the fab buttons
            dismissCallActionFab.setOnClickListener(dismissActionClickListener());
            answerCallActionFab.setOnClickListener(answerActionClickListener());


            // The background picture is loaded from the userPicture extra before the originator
            // branch can replace userPicture.
            new DownloadImageTask(findViewById(R.id.userProfileImgView))
                    .execute(userPicture);

            // When this device started the call, the title and picture switch to the callee
            // (toUserName, toUserPicture); the title is then set again from userNameTitle right
            // after the branch, so that is the text that stays.
            if (Objects.equals(isCallOriginator, "1")) {

                userPicture = extras.getString("toUserPicture");

                Log.d("fcm", "USER PICTURE URL: " + userPicture);

                userNameTitle = extras.getString("toUserName");
                callerName = extras.getString("toUserName");
                ((TextView)findViewById(R.id.textView)).setText("TED FLINTSTONE");



            }else {

                inviterUserHexID = extras.getString("inviterUserHexID");

            }

            ((TextView)findViewById(R.id.textView)).setText(userNameTitle);


            try {
                String result = URLEncoder.encode(userName, "UTF-8");
                Log.d("fcm", "ENCODED USER PICTURE URL: " + userPicture);

            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        // Keeps the ringer task alive until a status update clears the handler or the screen is destroyed
        ringerHandler = new Handler();
        startRingerTask();
    }

    /**
     * Dismissing only silences this device and closes the screen; the server is not told, and
     * polling stops when onDestroy runs.
     */
    private View.OnClickListener dismissActionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(vib!=null) {
                    vib.cancel();
                }
                if(ringtone!=null) {
                    ringtone.stop();
                }
                closeView();
            }
        };
    }


    /**
     * Hands the call details, including any values replaced by the originator branch, to
     * VideoActivity, then stops the ringing and finishes this screen.
     */
    private View.OnClickListener answerActionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * Single video call
                 */
                Intent intent = new Intent(getBaseContext(), VideoActivity.class);
                intent.putExtra("roomName", roomName);
                intent.putExtra("userName", userNameTitle);
                intent.putExtra("userPicture", userPicture);
                intent.putExtra("userHexID", userHexID);
                intent.putExtra("inviterUserHexID", inviterUserHexID);
                intent.putExtra("companyHexID", companyHexID);
                // Passed as a Boolean object, so the receiver reads it under the same key as a
                // boolean extra.
                intent.putExtra("cameraOn", cameraOn);

                Log.d("fcm", "ADDING VALUE TO EXTRAS - NOTIFICATION: "+notificationID);

                // Sent on so VideoActivity gets the same notification id that onCreate cancelled.
                intent.putExtra("notificationID", notificationID);

                Log.d("fcm", "ADDED NOTIFICATION EXTRA");

                startActivity(intent);

                if(vib!=null) {
                    vib.cancel();
                }
                if(ringtone!=null) {
                    ringtone.stop();
                }
                closeView();
            }
        };
    }

    /**
     * Returns a blurred copy of the image and passes null through unchanged. Every RenderScript
     * object created here is destroyed before returning.
     */
    public Bitmap blur(Bitmap image) {
        if (null == image) return null;

        Bitmap outputBitmap = Bitmap.createBitmap(image);
        final RenderScript renderScript = RenderScript.create(this);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
        // U8_4 matches the four 8-bit channels of an ARGB_8888 bitmap; the blur radius must lie
        // above 0 and at most 25, and BLUR_RADIUS is 3.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        theIntrinsic.destroy();
        tmpIn.destroy();
        tmpOut.destroy();
        renderScript.destroy();

        return outputBitmap;
    }

    /**
     * Redraws the bitmap onto a new transparent canvas with the paint's alpha, so an alpha of 70
     * leaves about 27 percent opacity (70/255). A null bitmap gives null.
     */
    public Bitmap makeTransparent(Bitmap bit, int alpha) {
        if (bit == null) return null;

        int width = bit.getWidth();
        int height = bit.getHeight();
        Bitmap myBitmap;
        Canvas myCanvas;
        Paint paint;

        myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        myCanvas = new Canvas(myBitmap);
        myCanvas.drawARGB(0, 0, 0, 0);
        paint = new Paint();
        paint.setAlpha(alpha);
        myCanvas.drawBitmap(bit, 0, 0, paint);
        return myBitmap;
    }





    /**
     * Looks up a user by hex id and, on success, replaces the caller name, title and picture,
     * updates the title view and reloads the background image. Does nothing if either id is null;
     * a network error shows a toast, and a JSON error is only logged.
     */
    private void getUserDataForCompanyAndUser(final String companyHexID, final String userHexID) {

        if(companyHexID !=null && userHexID != null) {

            final String urlString = MainActivity.getDefaults("default_server", getApplicationContext())+"/api/json/get.php?module=GetUserCollection&key=" + API_KEY + "&company=" +companyHexID+"&secret=" + API_SECRET + "&user=" + API_USER + "&action=HexSearch&userHexID="+userHexID;
            Log.d(TAG, "~~~RAW URL STRING: " + redactCredentials(urlString));

            Log.d(TAG, "~~~LOADING: " + redactCredentials(urlString));

            Ion.with(this)
                    .load(urlString)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String userJSON) {
                            if (e == null) {
                                try {
                                    Log.d(TAG, "~~~USERJSON: " + userJSON);

                                    // The expected shape matches the call lookup: an array whose
                                    // first element has a CONTENT array whose first entry is the
                                    // profile.
                                    JSONArray userData = new JSONArray(userJSON);
                                    JSONObject userObject = userData.getJSONObject(0);
                                    JSONArray contentArray = userObject.getJSONArray("CONTENT");

                                    JSONObject profileObject = contentArray.getJSONObject(0);

                                    String fullName = profileObject.getString("fullName");
                                    userPicture = profileObject.getString("userPicture");

                                    userNameTitle = fullName;
                                    callerName = fullName;

                                    Log.d(TAG,"CALLER NAME: " + callerName);

                                    ((TextView)findViewById(R.id.textView)).setText(userNameTitle);


                                    Log.d(TAG, "~~~userPicture: " + userPicture);

                                    HashMap userIdentityHashMapData = new HashMap();
                                    userIdentityHashMapData.put("fullName", fullName);
                                    userIdentityHashMapData.put("userPicture", userPicture);

                                    Log.d(TAG, "~~~IN MAP METHOD: " + userIdentityHashMapData);

                                    Log.d(TAG, "~~~HAS TOKEN AND CONNECT TO ROOM");

                                    new DownloadImageTask(findViewById(R.id.userProfileImgView))
                                            .execute(userPicture);

                                } catch (JSONException jsone) {
                                    Log.d(TAG, "~~~JSON ERROR: " + jsone);
                                }
                            } else {
                                Log.d(TAG, "~~~ERROR: ");
                                Toast.makeText(UnlockScreenActivity.this, R.string.error_retrieving_access_token, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }



    /**
     * Downloads the caller's picture off the main thread and shows it, blurred and faded, in the
     * given ImageView.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used; any failure leaves the result null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * blur and makeTransparent both pass null through, so a failed download clears the image
         * view.
         */
        protected void onPostExecute(Bitmap result) {
            RoundedBitmapDrawable roundedBMD = RoundedBitmapDrawableFactory.create(getResources(), result);
            roundedBMD.setCornerRadius(75);
            Bitmap blurred;
            blurred = blur(result);
            blurred = makeTransparent(blurred, 70);
            bmImage.setImageBitmap(blurred);
            return;
        }
    }

    /**
     * Downloads the caller's picture in the background and then builds the missed-call
     * notification on the main thread.
     */
    class DownloadIconTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bitImage;

        public DownloadIconTask() {

        }

        /**
         * Only the first URL is used; if the download or decoding fails, the bitmap stays null and
         * the notification is posted without a large icon.
         */
        protected Bitmap doInBackground(String... urls) {
            Log.d(TAG, "### Download Async Task - doInBackground");
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            Log.d(TAG, "### Download Async Task - onPostExecute");

            buildMissedCallNotification(result);

            return;
        }
    }

    /**
     * Radius passed to the RenderScript blur; it must stay between 0 and 25.
     */
    private static final float BLUR_RADIUS = 3f;




    @Override
    public void onDestroy() {

        super.onDestroy();
        // Ends the two-second status polling and the ringer task, so nothing runs after the
        // activity is gone, and stops observing the process.
        stopRepeatingTask();
        stopRingerTask();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }



    /*
     * Lifecycle management
     */
    // True while the app is in the foreground.
    private boolean started;

    /**
     * Returns the value last set by a process lifecycle event.
     */
    public boolean isStarted() {
        Log.d(TAG, "Lifecycle: isStarted");
        return this.started;
    }

    // Update started status and persist it in shared preferences
    private void setStarted(boolean started) {

        Context context = this.getApplicationContext();
        // Stored in the private preferences file named after the package.
        SharedPreferences lastLoginPrefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = lastLoginPrefs.edit();
        prefsEditor.putBoolean("isAppStarted", started);
        prefsEditor.commit();

        Log.d(TAG, "Lifecycle: Logged isAppStarted Value:" + lastLoginPrefs.getBoolean("isAppStarted", false));

        this.started = started;
    }

    /**
     * These events come from the whole app process rather than from this activity, so they follow
     * the app moving between the foreground and the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onAppResume() {

        Log.d(TAG, "Lifecycle: onResume");
        setStarted(true);
    }

    /**
     * The process lifecycle sends pause and stop only after a short delay, so quick switches
     * between the app's own screens do not turn the flag false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppPause() {

        Log.d(TAG, "Lifecycle: onPause");
        setStarted(false);
    }

    /**
     * This event is sent once for the process; an observer added later receives it as part of the
     * catch-up events.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onAppCreate() {

        Log.d(TAG, "Lifecycle: onCreate");
        setStarted(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppStop() {

        Log.d(TAG, "Lifecycle: onStop");
        setStarted(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppStart() {
        Log.d(TAG, "Lifecycle: onStart");
        setStarted(true);
    }
}
