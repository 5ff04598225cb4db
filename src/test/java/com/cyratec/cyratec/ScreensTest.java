/*
 * Launches the app's screens and a job service under Robolectric and checks what each one shows or
 * does: the external web view, one-to-one and group video calls, the chat layout and job handling.
 * Each test first starts the app through AppHost.
 */
package com.cyratec.cyratec;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.firebase.jobdispatcher.JobService;

import io.gartarex.CameraHost;
import io.gartarex.FKCameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void externalWebviewShowsThePassedUrlTitledByThePage() {
        Context app = AppHost.start();
        Intent intent = new Intent(app, ExternalWebview.class).putExtra("passedURL", "https://news.example/story");
        ExternalWebview screen = Robolectric.buildActivity(ExternalWebview.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.webView);

        // The page is loaded from the passedURL extra. onPageFinished is then invoked directly,
        // after which the toolbar must carry the web view's title and the action bar must show the
        // up arrow.
        assertEquals("https://news.example/story", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/story");
        assertEquals(web.getTitle(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void videoCallScreensShowTheCallAndHangUp() {
        Context app = AppHost.start();
        Intent call = new Intent(app, VideoActivity.class).putExtra("roomName", "room-9")
                .putExtra("toUserName", "Ada L").putExtra("cameraOn", false);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, call).setup().get();
        assertEquals("Call with Ada L", ((TextView) video.findViewById(R.id.callTitle)).getText().toString());
        // With cameraOn false, the local video container gets no fragment, and the hang-up button
        // must finish the screen.
        assertNull(video.getSupportFragmentManager().findFragmentById(R.id.localVideoContainer));
        video.findViewById(R.id.hangUpFab).performClick();
        assertTrue(video.isFinishing());

        // Done before the group screen is built, because with cameraOn true that screen adds a
        // camera fragment during setup and opens camera 1.
        CameraHost.installCameras();
        CameraHost.grantPermissions();
        Intent meeting = new Intent(app, GroupVideoActivity.class).putExtra("roomName", "room-10").putExtra("cameraOn", true);
        GroupVideoActivity group = Robolectric.buildActivity(GroupVideoActivity.class, meeting).setup().get();
        // Idles the main looper so that work posted during setup runs before the title and camera
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Meeting room-10", ((TextView) group.findViewById(R.id.callTitle)).getText().toString());
        assertTrue(group.getSupportFragmentManager().findFragmentById(R.id.localVideoContainer) instanceof FKCameraFragment);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        group.findViewById(R.id.muteFab).performClick();
        assertFalse(group.camera.isMicrophoneEnabled());
        // Switching the camera must reopen on id 0 after another idle, so the test observes camera
        // 1 and then camera 0.
        group.findViewById(R.id.switchCameraFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void chatScreenShowsItsLayout() {
        AppHost.start();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) chat.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void jobServiceRunsTheJobItIsHanded() {
        Context app = AppHost.start();
        // An ACTION_EXECUTE intent tagged "sync"; startCommand(0, 1) passes flags 0 and start id
        // 1, and the service must stop itself once the job is handled.
        Intent job = new Intent(app, MyJobService.class).setAction(JobService.ACTION_EXECUTE).putExtra("tag", "sync");
        ServiceController<MyJobService> service = Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
