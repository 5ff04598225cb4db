/*
 * Asks for the CAMERA and RECORD_AUDIO runtime permissions and, once both are granted, places a
 * CameraPreviewFragment in the layout's container under the tag "fk-camera-frag". It passes on its
 * own arguments and ready callback. Control runs from onResume through checkPermissions, which
 * either starts a permission request or attaches the preview; the answer comes back in
 * onRequestPermissionsResult. The permissionsGranted and permissionRequestPending flags carry the
 * request's state across the pause and resume that a permission dialog causes. A denial goes to
 * the ready callback if one is set, or is stored until getCameraAsync supplies one. The window is
 * kept awake from view creation until destroy.
 */
package io.gartarex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Arrays;

import io.gartarex.sdk.R;

/**
 * Makes sure that the user gives the needed permissions and then embeds a {@link CameraPreviewFragment}.
 */
public class FKCameraFragment extends Fragment {
    private static final String TAG = FKCameraFragment.class.getSimpleName();

    private CameraPreviewFragment cameraFragment;

    @Nullable
    private OnCameraReadyCallback readyCallback;

    /**
     * Holds a denial that arrived before any callback was registered; getCameraAsync reports it,
     * and attachCameraFragment clears it.
     */
    private IllegalAccessException permissionError;
    /**
     * Set when a request is sent; it makes the next onResume skip checkPermissions once after a
     * denial.
     */
    private boolean permissionRequestPending;
    private boolean permissionsGranted;

    /**
     * Set in onCreate when state is being restored, so attachCameraFragment first looks for the
     * preview the child fragment manager restored.
     */
    private boolean restoring = false;
    /**
     * Once onSaveInstanceState has run, onPause leaves the preview in place so that it is saved
     * with the child fragments.
     */
    private boolean savedState = false;

    /**
     * Clears any stored permission error. After a restore, the preview fragment that the child
     * fragment manager restored, if any, is reused; the restoring flag is consumed once. A preview
     * that onPause removed before the state was saved is added anew.
     */
    private void attachCameraFragment() {
        DebugLog.info(TAG, "permissions granted :)");
        permissionError = null;

        if (restoring) {
            restoring = false;
            cameraFragment = (CameraPreviewFragment) getChildFragmentManager().findFragmentByTag("fk-camera-frag");
            if (cameraFragment != null) {
                // fragment was restored, we don't need to create a new one
                cameraFragment.cameraReadyCallback = readyCallback;
                return;
            }
        }

        cameraFragment = new CameraPreviewFragment();
        cameraFragment.cameraReadyCallback = readyCallback;
        // The tag used here is the one attachCameraFragment looks up on restore, so a saved
        // preview can be found again instead of being duplicated.
        cameraFragment.setRetainInstance(false);

        // re-propagate arguments toward our preview fragment
        cameraFragment.setArguments(getArguments());

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container_fkcamera, cameraFragment, "fk-camera-frag")
                .commit();
    }

    /**
     * A denial either goes straight to the registered callback with a null camera and streamer, or
     * is kept in permissionError for getCameraAsync.
     */
    private void reportPermissionDenied() {
        DebugLog.info(TAG, "permissions not granted :(");
        if (readyCallback != null) {
            readyCallback.onCameraReady(null, null, FKError.fromMessage("Permissions not granted."));
        } else {
            permissionError = new IllegalAccessException("Permissions not granted.");
        }
    }

    /* package */ void checkPermissions() {
        // Returns early only when a grant is known and no request is outstanding. After a request,
        // pending stays true, so the call checks the permissions again and attaches.
        if (permissionsGranted && !permissionRequestPending) {
            return;
        }

        String permissions[] = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };

        DebugLog.info(TAG, "check for " + Arrays.toString(permissions) + " permissions");

        final boolean hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        final boolean hasRecordAudioPermission = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if (!hasCameraPermission || !hasRecordAudioPermission) {
            permissionRequestPending = true;
            permissionsGranted = false;
            // The same request code is matched in onRequestPermissionsResult; a result carrying
            // any other code goes to the superclass.
            requestPermissions(permissions, 0xEF1);

            return;
        }

        attachCameraFragment();
    }

    @Keep
    public void getCameraAsync(OnCameraReadyCallback callback) {
        // Stored for the preview made later in attachCameraFragment, and for
        // reportPermissionDenied.
        this.readyCallback = callback;

        if (cameraFragment != null) {
            // the inner fragment may already exist
            cameraFragment.cameraReadyCallback = callback;
        }

        // Because permissionError is not cleared here, every call made before a later successful
        // attach reports the denial again.
        if (permissionError != null) {
            // skip-over fetching Camera if we don't have permission to access it
            callback.onCameraReady(null, null, FKError.fromMessageAndCause("Permissions not granted.", permissionError));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.info(TAG, "onCreate with " + savedInstanceState);

        if (savedInstanceState != null) {
            restoring = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fkcamera, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the keep-screen-on flag that onViewCreated added to the activity window.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DebugLog.info(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.info(TAG, "onPause");

        // Without saved state the preview is removed and the field nulled, so the next grant
        // builds a fresh one through attachCameraFragment.
        if (cameraFragment != null && !savedState) {
            // no state was saved, so the inner fragment is removed
            savedState = false;

            getChildFragmentManager()
                    .beginTransaction()
                    .remove(cameraFragment)
                    .commit();
            cameraFragment = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 0xEF1) {
            DebugLog.info(TAG, "onRequestPermissionsResult");

            // True only when the result array is not empty and both entries are granted, in the
            // order the request listed them: camera first, then audio.
            permissionsGranted = grantResults.length != 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED;

            // Below API 23 the preview is attached or the exception is thrown right here. On later
            // versions a grant is not attached here; the next onResume calls checkPermissions,
            // which passes its early return because permissionRequestPending is still true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // there's no such concept of runtime permissions on these devices
                if (!permissionsGranted) {
                    throw new MissingPermissionException("Please make sure you have added the following permission " +
                            "in your manifest :\n"
                            + "<uses-permission android:name=\"android.permission.INTERNET\"/>\n"
                            + "<uses-permission android:name=\"android.permission.RECORD_AUDIO\"/>\n"
                            + "<uses-permission android:name=\"android.permission.CAMERA\"/>");
                } else {
                    attachCameraFragment();
                    return;
                }
            }

            if (!permissionsGranted) {
                reportPermissionDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.info(TAG, "onResume");

        // Trace after a denial: granted is false and pending is true, so the warning branch runs
        // and clears pending. The following resume then sees pending false and calls
        // checkPermissions, which requests again.
        if (permissionsGranted || !permissionRequestPending) {
            checkPermissions();
        } else {
            DebugLog.warn(TAG, "permissions not granted.");
            permissionRequestPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.info(TAG, "onSaveInstanceState with " + outState);
        savedState = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DebugLog.info(TAG, "onViewCreated");

        getActivity()
                .getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static class Builder {
        private final Bundle arguments;

        @Keep
        public Builder() {
            arguments = new Bundle();
        }

        @Keep
        public FKCameraFragment build() {
            FKCameraFragment fragment = new FKCameraFragment();
            fragment.setArguments(arguments);

            return fragment;
        }

        /**
         * Define which camera to use by default.
         *
         * @param position the camera position
         * @return {@code this} to allow further customization.
         */
        @Keep
        public Builder setCameraPosition(FKCamera.Position position) {
            // Stored as the hardware facing constant under the preview's argument key. It reaches
            // CameraPreviewFragment because attachCameraFragment forwards these arguments.
            arguments.putInt(CameraPreviewFragment.ARG_CAMERA_POSITION, position.toHardwareCameraInfo());
            return this;
        }
    }

    /**
     * On a permission failure both fkCamera and streamer are null and error describes the denial.
     */
    @Keep
    public interface OnCameraReadyCallback {
        @Keep
        void onCameraReady(@Nullable FKCamera fkCamera,
                           @Nullable FKStreamer streamer,
                           @Nullable FKError error);
    }
}
