// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): track selection.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
