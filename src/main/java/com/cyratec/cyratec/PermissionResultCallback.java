/*
 * Declares four callbacks for reporting a permission request's outcome, each keyed by its request
 * code; one also receives the granted permission names.
 */
package com.cyratec.cyratec;

import java.util.ArrayList;

interface PermissionResultCallback {

    void PermissionGranted(int request_code);

    void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions);

    void PermissionDenied(int request_code);

    void NeverAskAgain(int request_code);
}
