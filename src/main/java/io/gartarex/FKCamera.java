package io.gartarex;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Controls the camera preview: flash, microphone, filters and position.
 */
public class FKCamera {

    private static final String TAG = FKCamera.class.getSimpleName();

    private final CameraHandler handler;
    private int sensorOrientation;
    private Camera camera; // camera preview!
    private Camera.Size previewSize;
    /**
     * Frame rates in thousandths of a frame per second: index 0 is the minimum and index 1 is the
     * maximum.
     */
    private int[] fpsRange;
    private Position position;

    private boolean microphoneEnabled = true;
    private Filter filter = Filter.FILTER_NONE;

    @Nullable
    private CaptureCallback captureCallback;

    FKCamera(CameraHandler handler,
             int cameraInfo,
             Camera camera,
             Camera.Size previewSize,
             int[] fpsRange,
             int sensorOrientation) {
        this.handler = handler;
        // configure() also runs after construction so the same instance can be pointed at a
        // different camera.
        configure(cameraInfo, camera, previewSize, fpsRange, sensorOrientation);
    }

    /* package */ void configure(int cameraInfo,
                                 Camera camera,
                                 Camera.Size previewSize,
                                 int[] fpsRange,
                                 int sensorOrientation) {

        // Any facing value other than front maps to BACK.
        this.position = FKCamera.Position.fromHardwareCameraInfo(cameraInfo);
        this.camera = camera;
        this.previewSize = previewSize;
        this.fpsRange = fpsRange;
        this.sensorOrientation = sensorOrientation;
    }

    /* package */ void deliverScreenshot(Bitmap image) {
        // The callback is one-shot: it is cleared after delivery, so each capturePreview() gets at
        // most one image.
        if (captureCallback != null) {
            // deliver and remove the callback
            captureCallback.onCaptureReady(image);
            captureCallback = null;
        } else {
            DebugLog.warn(TAG, "Trying to deliver screenshot but callback get deallocated.");
        }
    }

    @Keep
    public void applyFilter(Filter filter) {
        // Re-applying the current filter sends no message to the handler.
        if (this.filter == filter) {
            return;
        }
        this.filter = filter;

        Message msg = handler.obtainMessage(CameraHandler.MSG_SET_FILTER, filter);
        handler.sendMessage(msg);
    }

    @Keep
    public void capturePreview(CaptureCallback callback) {
        // The callback is stored before the request so that deliverScreenshot() finds it. A second
        // call before delivery replaces the first callback.
        this.captureCallback = callback;
        handler.requestCapture();
    }

    /**
     * Get basic information about the current session.
     *
     * @return A {@link String} with {@code <width>x<height> @[fps_fixed]<fps>[fps_max]}
     */
    @Keep
    public String getPreviewFacts() {
        String str = previewSize.width + "x" + previewSize.height;

        // Example: {30000, 30000} gives "@30.0fps"; {15000, 30000} gives "@[15.0 - 30.0] fps".
        if (fpsRange[0] == fpsRange[1]) {
            str += " @" + fpsRange[0] / 1000.0 + "fps";
        } else {
            str += " @[" + fpsRange[0] / 1000.0 + " - " + fpsRange[1] / 1000.0 + "] fps";
        }

        return str;
    }

    /**
     * Check whether the current camera has a flash or not.
     *
     * @return <b>true</b> if the camera reports a flash mode.
     */
    @Keep
    public boolean isFlashAvailable() {
        Camera.Parameters parameters = camera.getParameters();
        // A null flash mode means the camera reports no flash.
        return parameters != null && parameters.getFlashMode() != null;
    }

    /**
     * Check if the camera's flash is activated/deactivated.
     *
     * @return If the {@code FLASH_MODE} is {@link Camera.Parameters#FLASH_MODE_OFF off}, the
     * method will return <b>false</b>.
     * @see Camera.Parameters#FLASH_MODE_OFF
     * @see Camera.Parameters#FLASH_MODE_ON
     * @see FKCamera#isFlashAvailable()
     */
    @Keep
    public boolean isFlashEnabled() {
        // Any mode other than "off", including null, counts as enabled.
        return !"off".equals(camera.getParameters().getFlashMode());
    }

    @Keep
    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    /**
     * Request that the flash mode is turned on/off. This has effect only when
     * the camera supports the torch mode.
     *
     * @param enabled flash state
     */
    @Keep
    public void setFlashEnabled(boolean enabled) {
        // Returns early when the requested state already matches, which avoids a parameters round
        // trip.
        if (enabled == isFlashEnabled()) {
            return;
        }

        DebugLog.trace();

        Camera.Parameters p = camera.getParameters();
        List<String> flashModes = p.getSupportedFlashModes();
        // A null mode list or one without "torch" leaves the flash untouched; only "torch" and
        // "off" are ever set.
        if (flashModes != null) {
            if (!flashModes.contains("torch")) {
                return;
            }

            p.setFlashMode(enabled ? "torch" : "off");
            camera.setParameters(p);
        }
    }

    @Keep
    public void setMicrophoneEnabled(boolean enabled) {
        if (enabled == this.microphoneEnabled) {
            return;
        }

        this.microphoneEnabled = enabled;
        // The handler is told only when the state actually changes.
        handler.setAudioEnabled(microphoneEnabled);
    }

    /**
     * A convenience method to switch to the next supported position (defined in {@link Position}).
     */
    @Keep
    public void switchToNextPosition() {
        // -1 selects the next camera
        Message msg = handler.obtainMessage(CameraHandler.MSG_SWITCH_CAMERA, -1, 0);
        handler.sendMessage(msg);
    }

    /**
     * Ask to switch the camera's position.
     */
    @Keep
    public void switchToPosition(Position desiredPosition) {
        // Compares against the position recorded by configure(); no message is sent when it
        // already matches.
        if (position == desiredPosition) {
            return;
        }

        // arg1 carries the hardware facing constant; -1 in that slot means "next camera".
        Message msg = handler.obtainMessage(CameraHandler.MSG_SWITCH_CAMERA, desiredPosition.toHardwareCameraInfo(), 0);
        handler.sendMessage(msg);
    }

    @Keep
    public enum Position {
        /**
         * A front-facing hardware camera.
         */
        FRONT,
        /**
         * A back hardware camera.
         */
        BACK;

        /**
         * Maps a hardware facing constant to a Position.
         */
        static Position fromHardwareCameraInfo(int cameraInfo) {
            if (cameraInfo == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return FRONT;
            } else {
                return BACK;
            }
        }


        /**
         * Inverse of fromHardwareCameraInfo for both positions.
         */
        int toHardwareCameraInfo() {
            if (this == FKCamera.Position.FRONT) {
                return Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }
    }

    @Keep
    public interface CaptureCallback {
        @Keep
        void onCaptureReady(@NonNull Bitmap cameraPreview);
    }

    @Keep
    public enum Filter {
        FILTER_NONE,
        FILTER_BLACK_WHITE,
        FILTER_BLUR,
        FILTER_SHARPEN,
        FILTER_EDGE_DETECT,
        FILTER_EMBOSS;
    }

}
