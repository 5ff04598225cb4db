// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): content types.
package com.google.android.exoplayer2;

public final class C {
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public @interface ContentType {
    }
}
