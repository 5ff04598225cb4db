/*
 * Keeps one open android.hardware.Camera on the main looper and owns the state the preview
 * pipeline shares: camera id, preview size, display surface, filter and latest frame. Both
 * openCamera and MSG_SWITCH_CAMERA go through open. It sets size and fps, starts the preview and
 * sets the layout's aspect ratio. The first time it creates and delivers the FKCamera and
 * FKStreamer; after that it only reconfigures the existing FKCamera. Each preview frame is
 * filtered, kept for captures and fed to the streamer while it streams. release stops streaming
 * before it frees the camera.
 */
package io.gartarex;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Runs the camera on the main thread: opens it at a position, picks the preview size and fps
 * range, builds or reconfigures the {@link FKCamera}, filters the preview frames, captures them and
 * feeds them to the {@link FKStreamer} while it streams.
 * Messages: {@link #MSG_SWITCH_CAMERA} switches camera (arg1 is the facing to switch to, -1 the
 * next camera), {@link #MSG_SET_FILTER} sets the filter ({@link FKCamera.Filter} in obj).
 */
class CameraHandler extends Handler implements Camera.PreviewCallback {
    private static final String TAG = CameraHandler.class.getSimpleName();

    static final int MSG_SWITCH_CAMERA = 1;
    static final int MSG_SET_FILTER = 5;

    /**
     * Bounds used by choosePreviewSize; a size must fit within both of them.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final int MAX_PREVIEW_HEIGHT = 720;

    /**
     * Each kernel is a 3x3 grid stored row by row, with the centre at index 4. Their sums are 9,
     * 1, 0 and 1, and each sum becomes the divisor in applyFilter.
     */
    private static final int[] KERNEL_BLUR = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final int[] KERNEL_SHARPEN = {0, -1, 0, -1, 5, -1, 0, -1, 0};
    private static final int[] KERNEL_EDGE_DETECT = {-1, -1, -1, -1, 8, -1, -1, -1, -1};
    private static final int[] KERNEL_EMBOSS = {-2, -1, 0, -1, 1, 1, 0, 1, 2};

    private final CameraPreviewFragment fragment;
    private Camera camera;
    /**
     * Stays -1 until a camera has been opened.
     */
    private int cameraId = -1;
    private Camera.Size previewSize;
    /**
     * Kept so that a camera opened later, or after a switch, gets the surface that was set
     * earlier.
     */
    private SurfaceHolder previewDisplay;
    private FKCamera fkCamera;
    private FKStreamer streamer;

    private FKCamera.Filter filter = FKCamera.Filter.FILTER_NONE;
    /**
     * Filtered copy of the last complete frame, read by capture requests and by the streamer.
     */
    private byte[] latestFrame;
    private boolean captureRequested;
    /**
     * Volatile because FKStreamer's audio thread reads it.
     */
    private volatile boolean audioEnabled = true;

    CameraHandler(CameraPreviewFragment fragment) {
        // Bound to the main looper, so messages and posted captures run on the main thread
        // whichever thread sends them.
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SWITCH_CAMERA:
                // Switch requests are ignored when no camera is open or the device has only one
                // camera.
                if (camera == null || Camera.getNumberOfCameras() < 2) {
                    return;
                }
                // With -1 the ids cycle, so id 1 of 2 cameras becomes 0. Otherwise the first
                // camera with the requested facing is chosen.
                int nextId = msg.arg1 == -1 ? (cameraId + 1) % Camera.getNumberOfCameras() : findCamera(msg.arg1);
                // Switching to the camera already open does nothing. Otherwise the old camera is
                // freed before the new one is opened.
                if (nextId != cameraId) {
                    releaseCamera();
                    open(nextId);
                }
                break;
            case MSG_SET_FILTER:
                filter = (FKCamera.Filter) msg.obj;
                break;
            default:
                super.handleMessage(msg);
        }
    }

    void openCamera(int facing) {
        int id = findCamera(facing);
        // Falls back to camera 0 when no camera has the requested facing. An error is reported
        // only when there is no camera at all.
        if (id == -1) {
            id = Camera.getNumberOfCameras() > 0 ? 0 : -1;
        }
        if (id == -1) {
            deliver(null, null, FKError.fromMessage("This device has no camera."));
            return;
        }
        open(id);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    private void open(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            cameraId = id;

            Camera.Parameters parameters = camera.getParameters();
            previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            int[] fpsRange = chooseFpsRange(parameters);
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            camera.setParameters(parameters);
            // Routes every preview frame to onPreviewFrame.
            camera.setPreviewCallback(this);
            // Without a surface the preview starts anyway; setPreviewDisplay attaches one later.
            if (previewDisplay != null) {
                camera.setPreviewDisplay(previewDisplay);
            }
            camera.startPreview();

            // A sensor mounted at 90 or 270 degrees swaps width and height. For example, 1280x720
            // at 90 degrees gives a ratio of 720/1280 = 0.5625.
            boolean rotated = info.orientation % 180 != 0;
            if (fragment.layout != null) {
                fragment.layout.setAspectRatio(rotated ? (double) previewSize.height / previewSize.width
                        : (double) previewSize.width / previewSize.height);
            }

            // Only the first successful open delivers a camera and a streamer. Later opens after a
            // switch reuse them, so callers keep valid references.
            if (fkCamera == null) {
                fkCamera = new FKCamera(this, info.facing, camera, previewSize, fpsRange, info.orientation);
                streamer = new FKStreamer(this);
                deliver(fkCamera, streamer, null);
            } else {
                fkCamera.configure(info.facing, camera, previewSize, fpsRange, info.orientation);
            }
        } catch (RuntimeException | IOException e) {
            DebugLog.warn(TAG, "Cannot open camera " + id + ": " + e);
            releaseCamera();
            deliver(null, null, FKError.fromMessageAndCause("The camera cannot be opened.", e));
        }
    }

    private void deliver(FKCamera fkCamera, FKStreamer streamer, FKError error) {
        // While no callback is set, the result is dropped.
        if (fragment.cameraReadyCallback != null) {
            fragment.cameraReadyCallback.onCameraReady(fkCamera, streamer, error);
        }
    }

    /**
     * The largest supported size that fits in 1280x720, else the smallest one.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, Camera.Size current) {
        // With no list, the camera's current size is kept.
        if (sizes == null || sizes.isEmpty()) {
            return current;
        }
        Camera.Size best = null;
        Camera.Size smallest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width * size.height < smallest.width * smallest.height) {
                smallest = size;
            }
            // Example: of 1920x1080, 1280x720 and 640x480 the pick is 1280x720. With only
            // 1920x1080 and 3840x2160 none fits, so 1920x1080, the smallest, is used.
            if (size.width <= MAX_PREVIEW_WIDTH && size.height <= MAX_PREVIEW_HEIGHT
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * The supported range with the highest maximum, and of those the steadiest (highest minimum).
     */
    private static int[] chooseFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        int[] best = null;
        if (ranges != null) {
            for (int[] range : ranges) {
                // Example: among [15000,30000], [30000,30000] and [7000,24000], the first two
                // share the top maximum, and [30000,30000] wins on its minimum.
                if (best == null || range[1] > best[1] || (range[1] == best[1] && range[0] > best[0])) {
                    best = range;
                }
            }
        }
        // With no list of ranges, the camera's current range is kept.
        if (best == null) {
            best = new int[2];
            parameters.getPreviewFpsRange(best);
        }
        return best;
    }

    void setPreviewDisplay(SurfaceHolder holder) {
        previewDisplay = holder;
        if (camera != null) {
            try {
                // A null holder detaches the surface when the fragment's surface goes away.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                DebugLog.warn(TAG, "Cannot show the preview: " + e);
            }
        }
    }

    Camera.Size getPreviewSize() {
        return previewSize;
    }

    boolean isAudioEnabled() {
        return audioEnabled;
    }

    void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /**
     * Turns the latest preview frame (or the next one, if none came yet) into a Bitmap for
     * {@link FKCamera#deliverScreenshot(Bitmap)}.
     */
    void requestCapture() {
        captureRequested = true;
        // If a frame already exists, the request is answered from it now; otherwise onPreviewFrame
        // answers it with the next frame.
        if (latestFrame != null) {
            deliverCapture();
        }
    }

    private void deliverCapture() {
        // Cleared first so that one request yields exactly one screenshot.
        captureRequested = false;
        final Bitmap bitmap = toBitmap(latestFrame, previewSize.width, previewSize.height);
        // The Bitmap is built right away, but the delivery is posted, so deliverScreenshot runs in
        // a later main-loop turn rather than inside the caller.
        post(new Runnable() {
            @Override
            public void run() {
                fkCamera.deliverScreenshot(bitmap);
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames shorter than one NV21 frame of the preview size are dropped. For 1280x720 that
        // needs 1280*720*3/2 = 1382400 bytes.
        if (data == null || previewSize == null || data.length < previewSize.width * previewSize.height * 3 / 2) {
            return;
        }
        // Captures and the stream both receive the filtered frame, not the raw one.
        latestFrame = applyFilter(filter, data, previewSize.width, previewSize.height);
        if (captureRequested) {
            deliverCapture();
        }
        if (streamer != null && streamer.isStreaming()) {
            streamer.encodeFrame(latestFrame, previewSize.width, previewSize.height);
        }
    }

    /**
     * Applies the filter to an NV21 frame: black and white drops the colour, the others run a 3x3
     * kernel over the luminance.
     */
    static byte[] applyFilter(FKCamera.Filter filter, byte[] nv21, int width, int height) {
        // Works on a copy, so the camera's buffer is left unchanged. FILTER_NONE and any other
        // filter not listed return the copy as it is.
        byte[] out = nv21.clone();
        int[] kernel;
        switch (filter) {
            case FILTER_BLACK_WHITE:
                // The chroma bytes follow the width*height luma bytes. Setting them to 128 gives
                // neutral colour, so only grey levels remain.
                for (int i = width * height; i < width * height * 3 / 2; i++) {
                    out[i] = (byte) 128;
                }
                return out;
            case FILTER_BLUR:
                kernel = KERNEL_BLUR;
                break;
            case FILTER_SHARPEN:
                kernel = KERNEL_SHARPEN;
                break;
            case FILTER_EDGE_DETECT:
                kernel = KERNEL_EDGE_DETECT;
                break;
            case FILTER_EMBOSS:
                kernel = KERNEL_EMBOSS;
                break;
            default:
                return out;
        }
        // Dividing by the kernel sum keeps overall brightness. Edge detection sums to 0, which is
        // replaced by 1 so the division cannot fail.
        int weight = 0;
        for (int k : kernel) {
            weight += k;
        }
        if (weight == 0) {
            weight = 1;
        }
        // Border rows and columns keep their values, since the 3x3 window would reach outside the
        // image there; the chroma bytes are not touched.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int sum = 0;
                for (int ky = -1; ky <= 1; ky++) {
                    for (int kx = -1; kx <= 1; kx++) {
                        sum += kernel[(ky + 1) * 3 + kx + 1] * (nv21[(y + ky) * width + x + kx] & 0xff);
                    }
                }
                // Clamped to 0..255 because sharpen, edge and emboss sums can fall below 0 or rise
                // above 255.
                out[y * width + x] = (byte) Math.max(0, Math.min(255, sum / weight));
            }
        }
        return out;
    }

    /**
     * Converts an NV21 frame to an ARGB bitmap.
     */
    static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xff) - 16;
                // Each 2x2 block of pixels shares one interleaved V,U pair. For x = 5, y = 3 the
                // pair starts at width*height + width + 4.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                // Fixed-point arithmetic: the coefficients are scaled by 1024, and the shift by 10
                // undoes that. Luma below 16 counts as 0.
                int c = 1192 * Math.max(0, luma);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame arrives for a camera that has been
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    void release() {
        // Streaming stops first because the streamer is fed by this camera's frames.
        if (streamer != null && streamer.isStreaming()) {
            streamer.stopStreaming();
        }
        releaseCamera();
    }
}
