// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): media source events, none handled by default.
package com.google.android.exoplayer2.source;

public abstract class DefaultMediaSourceEventListener implements MediaSourceEventListener {
}
