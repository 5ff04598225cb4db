// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): a progressive (non-adaptive) media source.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public MediaSource createMediaSource(Uri uri, Handler handler, MediaSourceEventListener listener) {
            return new UriMediaSource(uri, C.TYPE_OTHER);
        }
    }
}
