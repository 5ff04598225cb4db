// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): data sources.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public DefaultHttpDataSourceFactory(String userAgent, BandwidthMeter bandwidthMeter) {
    }
}
