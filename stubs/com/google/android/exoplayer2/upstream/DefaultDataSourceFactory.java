// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): data sources.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, BandwidthMeter bandwidthMeter, DataSource.Factory baseFactory) {
    }
}
