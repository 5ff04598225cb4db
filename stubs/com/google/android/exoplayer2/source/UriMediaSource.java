// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): the media source of one URI, with the kind of source that was built for it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class UriMediaSource implements MediaSource {
    private final Uri uri;
    private final int type;

    public UriMediaSource(Uri uri, int type) {
        this.uri = uri;
        this.type = type;
    }

    public Uri getUri() {
        return uri;
    }

    public int getType() {
        return type;
    }
}
