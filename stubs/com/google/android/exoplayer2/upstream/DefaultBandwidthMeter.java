// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): bandwidth estimates.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
}
