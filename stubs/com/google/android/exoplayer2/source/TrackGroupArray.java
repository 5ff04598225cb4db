// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): event value.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
