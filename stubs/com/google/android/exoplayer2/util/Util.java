// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): the user agent, and the content type that a URI's file name tells.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class Util {
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? C.TYPE_OTHER : inferContentType(path);
    }

    public static int inferContentType(String fileName) {
        return fileName.toLowerCase().endsWith(".m3u8") ? C.TYPE_HLS : C.TYPE_OTHER;
    }
}
