/*
 * Supplies what FKCameraFragment tests need from a device on Robolectric: two shadow cameras,
 * granted camera and microphone permissions, and an activity hosting the fragment. The host
 * registers itself as the fragment's ready callback, so once show() returns, its camera, streamer
 * and error fields hold what the fragment reported.
 */
package io.gartarex;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the camera host's part: a back camera (id 0) and a front one (id 1), and the permissions.
 */
public class CameraHost implements FKCameraFragment.OnCameraReadyCallback {
    public FKCamera camera;
    public FKStreamer streamer;
    public FKError error;

    public static void installCameras() {
        // Id 0 is installed as back-facing and id 1 as front-facing, each with a 90-degree
        // orientation.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    public static void grantPermissions() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** An activity showing an FKCameraFragment at the given position, as the app adds it. */
    public FKCameraFragment show(FKCamera.Position position) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FKCameraFragment fragment = new FKCameraFragment.Builder().setCameraPosition(position).build();
        // The callback is registered before the fragment is attached, and idle() afterwards runs
        // the posted work that delivers it.
        fragment.getCameraAsync(this);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Camera openedCamera(FKCamera camera) {
        // Reads FKCamera's private camera field by reflection to reach the opened
        // android.hardware.Camera.
        return org.robolectric.util.ReflectionHelpers.getField(camera, "camera");
    }

    @Override
    public void onCameraReady(FKCamera fkCamera, FKStreamer streamer, FKError error) {
        this.camera = fkCamera;
        this.streamer = streamer;
        this.error = error;
    }
}
