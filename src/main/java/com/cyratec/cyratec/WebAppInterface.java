/*
 * Gives page JavaScript a set of calls into the app once an instance is registered on a WebView.
 * They show toasts, save account values from the page into private SharedPreferences named after
 * the package, change the static MainActivity.overrideCurrentUrl, and start the streamer,
 * one-to-one video or group video activity, turning string arguments into Intent extras. All UI,
 * storage and activity launches go through the Context passed to the constructor.
 */
package com.cyratec.cyratec;

import static android.content.ContentValues.TAG;
import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Besides showing the toast, every call points MainActivity.overrideCurrentUrl at a fixed
     * profile page address.
     */
    @JavascriptInterface
    public void showToast(String message) {
        Log.v(TAG,"ContentValues ##### MAKING TOAST FROM JS #####");
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        String url = "https://dev2.app.appvendor.example/profile";
        MainActivity.overrideCurrentUrl = url;

    }

    @JavascriptInterface
    public void onBackPressed() {
        Log.d(TAG,"We're here");
    }

    /**
     * Starts GartarexStreamer with an Intent that has no extras.
     */
    @JavascriptInterface
    public void beginStream(String room, String name) {
        Log.v(TAG,"ContentValues ##### BEGIN STREAM ####");
        Intent intent = new Intent(mContext, GartarexStreamer.class);
        mContext.startActivity(intent);
    }

    /**
     * Stores seven page-supplied values with one synchronous commit; name is saved under clientKey
     * and email under applicationID, and the read-back after the commit only feeds the log lines.
     */
    @JavascriptInterface
    public void androidKeychain(String userHexID, String key, String secret, String companyHexID,String sessionID, String name, String email ) {

        Log.v(TAG,"######### ANDROID KEYCHAIN #########");
        Log.v(TAG,"USERHEXID: "+userHexID);
        Log.v(TAG,"KEY: <redacted>");
        Log.v(TAG,"SECRET:<redacted>");
        Log.v(TAG,"COMPANYHEXID:"+companyHexID);
        Log.v(TAG,"SESSIONID:<redacted>");

        SharedPreferences mPreferences = mContext.getApplicationContext().getSharedPreferences(mContext.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        // Store your secret string.
        editor.putString("userHexID", userHexID);
        editor.putString("key", key);
        editor.putString("secret", secret);
        editor.putString("companyHexID", companyHexID);
        editor.putString("sessionID", sessionID);
        editor.putString("clientKey", name);
        editor.putString("applicationID", email);
        editor.commit();
        // Retrieve your secret string.

        String getUserHexID = mPreferences.getString("userHexID", "DEFAULT");
        String getCompanyHexID = mPreferences.getString("companyHexID", "DEFAULT");
        Log.v(TAG,"~~~STORED USERHEXID:"+getUserHexID);
        Log.v(TAG,"~~~STORED KEY:<redacted>");
        Log.v(TAG,"~~~STORED SECRET:<redacted>");
        Log.v(TAG,"~~~STORED COMPANYHEXID:"+getCompanyHexID);

    }

    /**
     * cameraON must be a decimal integer string, because Integer.valueOf throws
     * NumberFormatException otherwise; only the value 1 turns the camera on, so "0" or "2" give
     * false. The launched VideoActivity gets username and pictureURL as both the user extras and
     * the to-user extras, and isCallOriginator is the string "1".
     */
    @JavascriptInterface
    public void beginChatWithUser(String companyID,String cameraON,String roomName,String toUserName, String toUserHexID, String fromUserName, String fromUserPicture,String username,String pictureURL) {
        Log.v(TAG,"ContentValues ##### MAKING TOAST FROM JS Camera ON:"+cameraON+" #####");
        Log.v(TAG,"ContentValues ##### FROM USER ####");
        Log.v(TAG,"ContentValues ##### USER NAME: "+fromUserName + "USERHEXID: "+toUserHexID+" USER PICTURE URL: "+fromUserPicture+" #####");
        String url = "https://dev2.app.appvendor.example/profile";
        MainActivity.overrideCurrentUrl = url;

        Boolean cameraOn = false;

        Integer cameraStatus = Integer.valueOf(cameraON);
        // Comparing with the int 1 unboxes cameraStatus, so this tests the value, not the object.
        if (cameraStatus ==1){
            cameraOn = true;
        }


        Log.v(TAG,"ContentValues ##### GOING TO LAUNCH VIDEO ACTVITY: ####");
        Log.v(TAG,"ContentValues ##### CAMERA ON:"+cameraOn+" ####");
        Intent intent = new Intent(mContext, VideoActivity.class);
        intent.putExtra("roomName", roomName);
        intent.putExtra("userName", username);
        intent.putExtra("userPicture", pictureURL);
        intent.putExtra("userHexID", toUserHexID);// to user hex id
        intent.putExtra("isCallOriginator", "1");
        intent.putExtra("toUserName", username);
        intent.putExtra("toUserPicture", pictureURL);
        intent.putExtra("cameraOn", cameraOn);
        mContext.startActivity(intent);

    }
    /**
     * Parses cameraON the same way as beginChatWithUser and starts GroupVideoActivity with the
     * room, the caller's fromUserHexID as userHexID, and the camera flag.
     */
    @JavascriptInterface
    public void beginChatWithGroup(String companyID,String cameraON,String roomName,String fromUserHexID, String friendlyName) {
        Log.d(TAG,"BEGIN CHAT WITH GROUP:");
        Log.d(TAG, "COMPANYHEXID:"+companyID);
        Log.d(TAG, "CAMERAON:"+cameraON);
        Log.d(TAG, "ROOM NAME:"+roomName);
        Log.d(TAG, "FRIENDLY NAME:"+friendlyName);
        Log.d(TAG, "USERHEXID:"+fromUserHexID);

        Boolean cameraOn = false;
        Integer cameraStatus = Integer.valueOf(cameraON);
        if (cameraStatus ==1){
            cameraOn = true;
        }

        Log.v(TAG,"ContentValues ##### CAMERAON: "+cameraON+" ROOMNAME: "+roomName+" #####");
        Intent intent = new Intent(mContext, GroupVideoActivity.class);
        intent.putExtra("roomName", roomName);
        intent.putExtra("userHexID", fromUserHexID);
        intent.putExtra("cameraOn", cameraOn);
        mContext.startActivity(intent);

    }

    /**
     * An empty string leaves overrideCurrentUrl as it was; any other value replaces it, and since
     * "".equals(null) is false, a null argument sets it to null.
     */
    @JavascriptInterface
    public void startSession(String overrideCurrentUrl) {
        Log.v(TAG,"ContentValues ##### MAKING TOAST FROM JS #####");
        if (!"".equals(overrideCurrentUrl)){
            MainActivity.overrideCurrentUrl = overrideCurrentUrl;
        }

    }
}
