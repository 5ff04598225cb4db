/*
 * Cancels a notification when the dismiss broadcast arrives. It ignores the intent and cancels
 * whatever id the shared static MyFirebaseMessagingService.notificationID holds at the moment of
 * receipt.
 */
package com.cyratec.cyratec;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("fcm", "-------------------------------------------------------");
        Log.d("fcm", "DISMISS ACTION");
        Log.d("fcm", "Notification ID:"+ MyFirebaseMessagingService.notificationID);
        Log.d("fcm","-------------------------------------------------------");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MyFirebaseMessagingService.notificationID.intValue());
    }
}
