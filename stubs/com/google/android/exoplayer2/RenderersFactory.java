// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): renderers are not rebuilt here.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
