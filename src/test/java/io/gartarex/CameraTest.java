/*
 * Exercises the camera library on Robolectric using CameraHost's two shadow cameras. It covers the
 * ready callback, permission denial, switching cameras, the torch, preview capture through a
 * filter, CameraHandler's luminance filters, microphone state, AspectFrameLayout's centring and
 * DebugLog's level filter. Most tests start from camera(), which grants permissions and shows a
 * front-camera fragment, so id 1 is the first camera opened.
 */
package io.gartarex;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final CameraHost host = new CameraHost();

    @Before
    public void cameras() {
        // Runs before every test, so both camera ids exist before any fragment opens one.
        CameraHost.installCameras();
    }

    private FKCamera camera() {
        CameraHost.grantPermissions();
        host.show(FKCamera.Position.FRONT);
        // A null error shows that the fragment reported success rather than a failure.
        assertNull(host.error);
        return host.camera;
    }

    @Test
    public void permittedCameraFragmentHandsOverCameraAndStreamer() {
        FKCamera camera = camera();

        assertNotNull(camera);
        assertNotNull(host.streamer);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(CameraHost.openedCamera(camera)).isPreviewing());
    }

    @Test
    public void deniedPermissionsAreReportedAsAnError() {
        // Permissions were never granted here, so no camera is handed over before the permission
        // result arrives.
        FKCameraFragment fragment = host.show(FKCamera.Position.BACK);
        assertNull(host.camera);

        // One denied permission out of the two is enough for the fragment to report an error
        // instead of a camera.
        fragment.onRequestPermissionsResult(0xEF1, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals("Permissions not granted.", host.error.toString());
        assertNull(host.camera);
    }

    @Test
    public void switchesCameraByPositionAndToTheNext() {
        FKCamera camera = camera();

        camera.switchToPosition(FKCamera.Position.BACK);
        CameraHost.idle();
        // BACK maps to id 0; switchToNextPosition from there goes back to id 1, the front camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(CameraHost.openedCamera(camera)).isPreviewing());

        camera.switchToNextPosition();
        CameraHost.idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashTurnsOnAndOffWhereTheCameraHasATorch() {
        FKCamera camera = camera();
        Camera device = CameraHost.openedCamera(camera);
        Camera.Parameters parameters = device.getParameters();
        // The shadow parameters are given a torch mode so that isFlashAvailable can find one, and
        // the flash starts off.
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        parameters.setFlashMode("off");
        device.setParameters(parameters);

        assertTrue(camera.isFlashAvailable());
        camera.setFlashEnabled(true);
        assertEquals("torch", device.getParameters().getFlashMode());
        assertTrue(camera.isFlashEnabled());
        camera.setFlashEnabled(false);
        assertEquals("off", device.getParameters().getFlashMode());
    }

    private static byte[] frame(int width, int height, int luma, int chroma) {
        // NV21 holds a full luma plane followed by interleaved chroma of half that size: a 4x4
        // frame is 24 bytes, 16 of luma and 8 of chroma.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) luma);
        Arrays.fill(nv21, width * height, nv21.length, (byte) chroma);
        return nv21;
    }

    @Test
    public void capturedPreviewIsABitmapOfThePreviewWithTheFilterApplied() {
        FKCamera camera = camera();
        Camera.Size size = CameraHost.openedCamera(camera).getParameters().getPreviewSize();
        final Bitmap[] captured = new Bitmap[1];

        camera.applyFilter(FKCamera.Filter.FILTER_BLACK_WHITE);
        CameraHost.idle();
        camera.capturePreview(image -> captured[0] = image);
        // Delivering a synthetic preview frame completes the pending capture, with the earlier
        // filter already in effect.
        shadowOf(CameraHost.openedCamera(camera)).invokePreviewCallback(frame(size.width, size.height, 120, 200));
        CameraHost.idle();

        assertEquals(size.width, captured[0].getWidth());
        assertEquals(size.height, captured[0].getHeight());
        int pixel = captured[0].getPixel(1, 1);
        // Equal red, green and blue mean the black-and-white filter turned the frame grey.
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
    }

    @Test
    public void kernelFiltersWorkOnTheLuminance() {
        byte[] flat = frame(4, 4, 100, 90);
        // Index 5 is pixel (1,1) of the 4x4 luma plane, which has a neighbour on every side; a
        // flat plane of 100 stays 100 under blur, sharpen and emboss, and edge detection finds
        // nothing.
        assertEquals(100, CameraHandler.applyFilter(FKCamera.Filter.FILTER_BLUR, flat, 4, 4)[5] & 0xff);
        assertEquals(100, CameraHandler.applyFilter(FKCamera.Filter.FILTER_SHARPEN, flat, 4, 4)[5] & 0xff);
        assertEquals(0, CameraHandler.applyFilter(FKCamera.Filter.FILTER_EDGE_DETECT, flat, 4, 4)[5] & 0xff);
        assertEquals(100, CameraHandler.applyFilter(FKCamera.Filter.FILTER_EMBOSS, flat, 4, 4)[5] & 0xff);

        byte[] spot = frame(4, 4, 0, 90);
        spot[5] = (byte) 90;
        // With only pixel (1,1) at 90 and its eight neighbours at 0, blur is expected to give 10,
        // which is 90 spread over nine cells, and edge detection saturates at 255.
        assertEquals(10, CameraHandler.applyFilter(FKCamera.Filter.FILTER_BLUR, spot, 4, 4)[5] & 0xff);
        assertEquals(255, CameraHandler.applyFilter(FKCamera.Filter.FILTER_EDGE_DETECT, spot, 4, 4)[5] & 0xff);
        // Index 16 is the first chroma byte, just past the 16 luma bytes, and FILTER_NONE leaves
        // it at 90.
        assertEquals(90, CameraHandler.applyFilter(FKCamera.Filter.FILTER_NONE, spot, 4, 4)[16] & 0xff);
    }

    @Test
    public void microphoneAndPreviewFacts() {
        FKCamera camera = camera();
        // The handler is read from FKCamera's private field to check that the microphone setting
        // reaches it.
        CameraHandler handler = org.robolectric.util.ReflectionHelpers.getField(camera, "handler");

        camera.setMicrophoneEnabled(false);
        assertFalse(camera.isMicrophoneEnabled());
        assertFalse(handler.isAudioEnabled());
        camera.setMicrophoneEnabled(true);
        assertTrue(handler.isAudioEnabled());

        Camera.Parameters parameters = CameraHost.openedCamera(camera).getParameters();
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        String facts = parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height;
        // The facts must begin with the preview's width x height followed by " @", and the
        // assertion message shows the whole string if they do not.
        assertTrue(camera.getPreviewFacts(), camera.getPreviewFacts().startsWith(facts + " @"));
    }

    @Test
    public void aspectFrameLayoutCentresItsChildAtTheRatio() {
        AspectFrameLayout layout = new AspectFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setAspectRatio(1.0);

        // A 1000x500 box at ratio 1.0 gives a 500x500 child centred horizontally, with its left
        // edge at (1000-500)/2 = 250.
        layout.layout(0, 0, 1000, 500);
        assertEquals(Arrays.asList(250, 0, 750, 500), Arrays.asList(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));

        // In the upright box the 500x500 child is centred vertically instead, with its top at
        // (1000-500)/2 = 250.
        layout.layout(0, 0, 500, 1000);
        assertEquals(Arrays.asList(0, 250, 500, 750), Arrays.asList(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
    }

    @Test
    public void logLevelDropsWhatIsBelowIt() {
        // At WARN the info message is dropped and the warning kept; switching to VERBOSE lets the
        // debug message through.
        Gartarex.setLogLevel(Log.WARN);
        DebugLog.info("T", "quiet");
        DebugLog.warn("T", "loud");
        Gartarex.setLogLevel(Log.VERBOSE);
        DebugLog.debug("T", "verbose again");

        assertEquals(Arrays.asList("loud", "verbose again"), ShadowLog.getLogsForTag("T").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList()));
    }
}
