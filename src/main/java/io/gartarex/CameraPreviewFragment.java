/*
 * Hosts a SurfaceView inside an AspectFrameLayout and ties a CameraHandler to the fragment's
 * lifecycle. Each onResume makes a new handler and opens the camera with the facing from
 * ARG_CAMERA_POSITION, and each onPause releases it. Surface callbacks pass the holder to the
 * current handler, which keeps it for the camera.
 */
package io.gartarex;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the camera preview at the preview's aspect ratio and runs the {@link CameraHandler} that
 * opens the camera and hands {@link #cameraReadyCallback} an {@link FKCamera} and an
 * {@link FKStreamer}.
 */
public class CameraPreviewFragment extends Fragment implements SurfaceHolder.Callback {
    static final String ARG_CAMERA_POSITION = "io.gartarex.camera_position";

    /**
     * Read by CameraHandler to report the camera, the streamer or an error; while it is null,
     * those results are dropped.
     */
    @Nullable
    FKCameraFragment.OnCameraReadyCallback cameraReadyCallback;

    /**
     * CameraHandler sets its aspect ratio after each open, so the preview keeps the camera's
     * proportions.
     */
    AspectFrameLayout layout;
    private CameraHandler handler;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        layout = new AspectFrameLayout(inflater.getContext());
        SurfaceView preview = new SurfaceView(inflater.getContext());
        preview.getHolder().addCallback(this);
        layout.addView(preview);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        // Without arguments, or without the key, the back camera is used.
        int facing = arguments == null ? Camera.CameraInfo.CAMERA_FACING_BACK
                : arguments.getInt(ARG_CAMERA_POSITION, Camera.CameraInfo.CAMERA_FACING_BACK);
        handler = new CameraHandler(this);
        handler.openCamera(facing);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause and reopened by a new handler on the next
        // onResume.
        handler.release();
        handler = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (handler != null) {
            handler.setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (handler != null) {
            handler.setPreviewDisplay(null);
        }
    }
}
