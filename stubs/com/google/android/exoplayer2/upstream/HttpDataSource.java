// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): data sources.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
