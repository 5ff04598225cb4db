// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): media sources played back to back.
package com.google.android.exoplayer2.source;

public class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }
}
