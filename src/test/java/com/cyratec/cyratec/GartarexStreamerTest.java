/*
 * Drives the GartarexStreamer screen against a BackendServer from StreamingTest.host and against
 * cameras installed by CameraHost. The first test recreates the screen as a rotation would, then a
 * button press prepares and starts a stream that the server records, preview frames start a
 * countdown, and a second press stops it; the recording fetched from the playback URL is checked
 * tag by tag. The same test then starts a countdown again and closes the screen during it. The
 * second test never grants permissions and checks that the buttons stay inert after the camera
 * fragment is told they were refused.
 */
package com.cyratec.cyratec;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.widget.TextView;

import io.gartarex.CameraHost;
import io.gartarex.FKCamera;
import io.gartarex.FKCameraFragment;
import io.gartarex.FKStreamer;
import io.gartarex.StreamingTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;
import java.time.Duration;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GartarexStreamerTest {
    private BackendServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void buttonStartsReportsCountsDownAndStopsAStreamAfterARotation() throws IOException {
        Context app = AppHost.start();
        server = StreamingTest.host();
        // Set before the activity is built, so the stream goes to the local server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_server", server.getUrl()).commit();
        // Cameras and permissions must be in place before setup; the second test leaves out
        // grantPermissions to get the refused path.
        CameraHost.installCameras();
        CameraHost.grantPermissions();

        ActivityController<GartarexStreamer> controller = Robolectric.buildActivity(GartarexStreamer.class).setup();
        // Idling before recreate lets the camera work posted during the first start run, and
        // idling after it does the same for the new instance.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        GartarexStreamer screen = controller.get();
        GartarexStreamerFragment fragment = (GartarexStreamerFragment) screen.getSupportFragmentManager().findFragmentById(R.id.streamerFragment);
        // Exactly one child fragment after recreate shows the camera fragment was not added a
        // second time.
        assertEquals(1, fragment.getChildFragmentManager().getFragments().size());
        FloatingActionButton button = screen.findViewById(R.id.button);
        TextView label = screen.findViewById(R.id.ibTimerLabel);
        // Private fields read by reflection: the streamer is checked after stopping, and the
        // FKCamera gives the opened Camera whose preview callback the test feeds.
        FKStreamer streamer = ReflectionHelpers.getField(fragment, "streamer");
        Camera camera = CameraHost.openedCamera(ReflectionHelpers.<FKCamera>getField(fragment, "camera"));
        // The preview size sets the frame length: width times height times 3/2, so a 640 by 480
        // preview would give 460800 bytes per frame.
        Camera.Size size = camera.getParameters().getPreviewSize();

        button.performClick();
        // Checked right after the click, before any background work has run.
        assertEquals("Preparing livestream...", label.getText().toString());
        assertFalse(button.isEnabled());
        // Waits until the fragment reports streaming and the server has recorded at least one
        // started stream.
        AppHost.idleUntil(() -> fragment.isStreaming() && !server.getStartedStreams().isEmpty());
        assertTrue(button.isEnabled());
        // The server's streamName for the first stream must equal the id of the stream the
        // fragment last created.
        assertEquals(GartarexStreamerFragmentKt.getGLatestStream().getId(), server.getStartedStreams().get(0).get("streamName"));

        AppHost.idleUntil(() -> {
            // A frame is fed on each pass of the wait loop, until the label shows the countdown at
            // 4.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            return "4".contentEquals(label.getText());
        });
        // Advancing the main looper's clock five seconds lets the countdown finish, after which
        // the label is expected to be fully transparent and the button tinted red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0f, label.getAlpha(), 0f);
        assertEquals(ColorStateList.valueOf(Color.RED), button.getBackgroundTintList());

        // Stopping must take effect synchronously, as the next two lines check without idling.
        button.performClick();
        assertFalse(streamer.isStreaming());
        assertFalse(fragment.isStreaming());
        byte[] recording;
        try (InputStream in = new URL(GartarexStreamerFragmentKt.getGLatestStream().getPlaybackUrl()).openStream()) {
            recording = IOUtils.toByteArray(in);
        }
        // More than three tags and a second tag with the given prefix are required of the
        // recording.
        List<String> tags = StreamingTest.flvTags(recording);
        assertTrue(tags.size() > 3 && tags.get(1).startsWith("9 17 00"));

        // closing the screen while the countdown runs ends it
        button.performClick();
        AppHost.idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            return "4".contentEquals(label.getText());
        });
        // This button must close the screen while the countdown runs.
        screen.findViewById(R.id.fab).performClick();
        assertTrue(screen.isFinishing());
        // The lifecycle is driven to destroy, and two seconds of main looper time let posted
        // teardown work run before the @After step stops the server.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void buttonsWaitForTheCameraAndDoNothingWhenThePermissionsWereRefused() {
        AppHost.start();
        CameraHost.installCameras();
        GartarexStreamer screen = Robolectric.buildActivity(GartarexStreamer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GartarexStreamerFragment fragment = (GartarexStreamerFragment) screen.getSupportFragmentManager().findFragmentById(R.id.streamerFragment);
        FKCameraFragment camera = (FKCameraFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Without granted permissions the camera is not ready, so the stream button starts
        // disabled.
        assertFalse(screen.findViewById(R.id.button).isEnabled());

        // Both permissions are reported as refused in answer to the request code 0xEF1.
        camera.onRequestPermissionsResult(0xEF1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        FloatingActionButton mute = screen.findViewById(R.id.mute_action_fab);
        // Kept to compare by identity: pressing mute must leave the same drawable in place.
        Drawable micOn = mute.getDrawable();
        mute.performClick();
        screen.findViewById(R.id.local_video_action_fab).performClick();

        assertFalse(screen.findViewById(R.id.button).isEnabled());
        assertSame(micOn, mute.getDrawable());
    }
}
