/*
 * Sets up a call screen from the intent extras: a title from callTitle, an optional front camera
 * fragment placed in localVideoContainer, and three buttons. The camera arrives asynchronously, so
 * mute and switch act only once it has been stored, while hang up just finishes the activity.
 * Subclasses change only the title.
 */
package com.cyratec.cyratec;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.gartarex.FKCamera;
import io.gartarex.FKCameraFragment;
import io.gartarex.FKError;
import io.gartarex.FKStreamer;

/**
 * The one-to-one call screen: whom the call is with, the local camera when cameraOn is set, mute,
 * switch camera and hang up.
 */
public class VideoActivity extends AppCompatActivity {
    /**
     * Null until the camera fragment reports a camera without error, and it stays null after an
     * error.
     */
    FKCamera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // Missing extras are replaced by an empty Bundle, so callTitle never receives null.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.callTitle)).setText(callTitle(extras == null ? new Bundle() : extras));

        if (extras != null && extras.getBoolean("cameraOn")) {
            // A recreated screen takes the camera fragment restored with it
            FKCameraFragment cameraFragment = (FKCameraFragment) getSupportFragmentManager().findFragmentById(R.id.localVideoContainer);
            // A new fragment is built only on a fresh start, and the Builder asks it for the front
            // camera.
            if (cameraFragment == null) {
                cameraFragment = new FKCameraFragment.Builder()
                        .setCameraPosition(FKCamera.Position.FRONT)
                        .build();
            }
            cameraFragment.getCameraAsync(new FKCameraFragment.OnCameraReadyCallback() {
                @Override
                public void onCameraReady(FKCamera fkCamera, FKStreamer streamer, FKError error) {
                    if (error != null) {
                        Toast.makeText(VideoActivity.this, "Error: " + error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    camera = fkCamera;
                }
            });
            // Skips the add when the fragment was restored already attached; adding it again would
            // attach it twice.
            if (!cameraFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().add(R.id.localVideoContainer, cameraFragment).commit();
            }
        }

        findViewById(R.id.muteFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (camera != null) {
                    // The icon follows the state read after the toggle: a white mic while enabled,
                    // a crossed-out mic while muted.
                    camera.setMicrophoneEnabled(!camera.isMicrophoneEnabled());
                    ((FloatingActionButton) view).setImageDrawable(ContextCompat.getDrawable(VideoActivity.this,
                            camera.isMicrophoneEnabled() ? R.drawable.ic_mic_white_24dp : R.drawable.ic_mic_off_black_24dp));
                }
            }
        });
        findViewById(R.id.switchCameraFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (camera != null) {
                    camera.switchToNextPosition();
                }
            }
        });
        findViewById(R.id.hangUpFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    String callTitle(Bundle extras) {
        // toUserName wins, with userName as the fallback. With neither name the title is "Call";
        // with the name X it is "Call with X".
        String name = extras.getString("toUserName", extras.getString("userName"));
        return name == null ? "Call" : "Call with " + name;
    }
}
