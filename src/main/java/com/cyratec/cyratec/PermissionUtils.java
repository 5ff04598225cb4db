/*
 * Runs the runtime permission flow for one activity, which must implement
 * PermissionResultCallback. check_permission drops the permissions already granted and calls
 * PermissionGranted at once if none remain. Otherwise it requests the rest, first showing
 * dialogContent when the system says a rationale is due. The activity must forward
 * onRequestPermissionsResult here, where the result is matched against the last request code and
 * reduced to a single callback.
 */
package com.cyratec.cyratec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the permissions that are not granted yet and tells the activity, a
 * {@link PermissionResultCallback}, how the request ended.
 */
public class PermissionUtils {
    private final Activity activity;
    private final PermissionResultCallback callback;

    private ArrayList<String> permissionList;
    private String dialogContent;
    private int requestCode;

    public PermissionUtils(Activity activity) {
        this.activity = activity;
        // The cast throws ClassCastException when the activity does not implement
        // PermissionResultCallback.
        this.callback = (PermissionResultCallback) activity;
    }

    public void check_permission(ArrayList<String> permissions, String dialogContent, final int requestCode) {
        this.permissionList = permissions;
        this.dialogContent = dialogContent;
        // Stored so that onRequestPermissionsResult can ignore results that belong to other
        // request codes.
        this.requestCode = requestCode;

        final ArrayList<String> needed = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
                // A single permission that wants a rationale is enough to show the dialog for the
                // whole set.
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        if (needed.isEmpty()) {
            callback.PermissionGranted(requestCode);
        } else if (showRationale) {
            new AlertDialog.Builder(activity)
                    .setMessage(dialogContent)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request(needed, requestCode);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports a denial without asking the system at all.
                            callback.PermissionDenied(requestCode);
                        }
                    })
                    .show();
        } else {
            request(needed, requestCode);
        }
    }

    private void request(ArrayList<String> permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Also returns when check_permission has never been called.
        if (requestCode != this.requestCode || permissionList == null) {
            return;
        }

        ArrayList<String> granted = new ArrayList<>();
        boolean neverAskAgain = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                neverAskAgain = true;
            }
        }

        // Precedence is all granted, then any denial marked "don't ask again", then partial, then
        // denied. Example: CAMERA granted and RECORD_AUDIO denied but still askable gives
        // PartialPermissionGranted with [CAMERA]. An empty result array, as when the request is
        // cancelled, gives PermissionDenied.
        if (grantResults.length > 0 && granted.size() == permissions.length) {
            callback.PermissionGranted(requestCode);
        } else if (neverAskAgain) {
            callback.NeverAskAgain(requestCode);
        } else if (!granted.isEmpty()) {
            callback.PartialPermissionGranted(requestCode, granted);
        } else {
            callback.PermissionDenied(requestCode);
        }
    }
}
