// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): a source of media at a URI.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
