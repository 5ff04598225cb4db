// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): the player keeps the media source that prepare() is given and tells its listeners of each
// change of state; it renders nothing (a renderer is not rebuilt here).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new ArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long position;
    private boolean released;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        setState(playbackState);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            return;
        }
        this.mediaSource = mediaSource;
        if (resetPosition) {
            position = 0;
        }
        setState(STATE_BUFFERING);
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public long getCurrentPosition() {
        return position;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        for (Player.EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
    }

    public void stop() {
        mediaSource = null;
        setState(STATE_IDLE);
    }

    /** Lets go of the media source and of the listeners, which hear nothing more; it plays no more. */
    public void release() {
        released = true;
        mediaSource = null;
        listeners.clear();
        analyticsListeners.clear();
    }

    private void setState(int state) {
        playbackState = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
