// Stand-in for ExoPlayer at the 2.8 API that FKPlayerView calls (that API is no longer served): analytics events, logged nowhere.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public class EventLogger implements AnalyticsListener {
    public EventLogger(TrackSelector trackSelector) {
    }
}
