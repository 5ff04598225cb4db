// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): a playback error.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
