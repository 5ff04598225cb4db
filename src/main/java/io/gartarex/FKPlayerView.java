/*
 * Wraps an ExoPlayer PlayerView in a FrameLayout and plays a stream looked up by id. play creates
 * an FKStream and fetches it in the background. ViewFetchCallback then calls onFetchError or
 * preparePlayback on the view, but only if that stream is still the current one. preparePlayback
 * turns the stream's playback URL into an HLS or extractor media source and prepares the player.
 * playingId is the shared marker of an active request: stop and fetch errors clear it, which makes
 * late fetch results a no-op and turns isPlaying and seekTo off. The player is released when the
 * view is detached and rebuilt by initPlayer when it is attached again.
 */
package io.gartarex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;

public class FKPlayerView extends FrameLayout {

    private static final String TAG = FKPlayerView.class.getSimpleName();

    /**
     * Static, so every instance shares one meter; it feeds both the data source factories and the
     * adaptive track selection.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * Created on the thread that constructs the view and handed to each media source for
     * delivering its events.
     */
    private Handler handler;
    private Callback playerCallback;
    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private EventLogger eventLogger;
    private SimpleExoPlayer player;
    private PlayerView playerView;

    private FKStream stream;
    /**
     * Never changed in the shown code, so initPlayer always sets the player to start as soon as it
     * is prepared.
     */
    private boolean playWhenReady = true;
    private String playingId;
    /**
     * Set on detach after player.release(); onAttachedToWindow checks it to decide whether to
     * rebuild.
     */
    private boolean released;

    @Keep
    public FKPlayerView(Context context) {
        super(context);

        this.handler = new Handler();
        initPlayer();
    }

    @Keep
    public FKPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.handler = new Handler();
        initPlayer();
    }

    @Keep
    public FKPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.handler = new Handler();
        initPlayer();
    }

    private MediaSource buildMediaSource(Uri uri,
                                         String overrideExtension,
                                         @Nullable Handler handler,
                                         @Nullable MediaSourceEventListener listener) {
        // A non-empty extension is inferred as "." + extension and overrides the URI.
        // preparePlayback passes null, so the URI decides: a URL ending in ".m3u8" gives TYPE_HLS,
        // and any other type falls to ExtractorMediaSource.
        @C.ContentType int type = TextUtils.isEmpty(overrideExtension) ?
                Util.inferContentType(uri) : Util.inferContentType("." + overrideExtension);

        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri, handler, listener);
            default:
                return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri, handler, listener);
        }

    }

    /**
     * Only called with true, so the shared bandwidth meter observes both the outer factory and its
     * HTTP factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(getContext(), useBandwidthMeter ? bandwidthMeter : null,
                buildHttpDataSourceFactory(useBandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        String userAgent = Util.getUserAgent(getContext(), "ExoPlayerDemo");
        return new DefaultHttpDataSourceFactory(userAgent, useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Runs from each constructor and again after a release. Each run creates a new PlayerView,
     * data source factory, track selector, logger and player, and binds the new player to the new
     * view.
     */
    private void initPlayer() {
        this.playerView = new PlayerView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.playerView.setLayoutParams(lp);
        addView(playerView);

        dataSourceFactory = buildDataSourceFactory(true);
        TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        eventLogger = new EventLogger(trackSelector);

        // Built with no DRM session manager and an extension renderer mode of 0.
        RenderersFactory renderersFactory = new DefaultRenderersFactory(getContext(), null, 0);
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);
        player.addListener(new PlayerEventListener());
        player.addAnalyticsListener(eventLogger);

        playerView.setPlayer(player);
        player.setPlayWhenReady(playWhenReady);
        // Starts with the playback controls hidden.
        playerView.hideController();
    }

    @Keep
    public PlayerView getExoPlayerView() {
        return this.playerView;
    }

    @Keep
    public boolean isPlaying() {
        // Reflects a pending request, not actual playback. It is true from play, even while the
        // fetch runs, until stop or onFetchError clears the id.
        return this.playingId != null;
    }

    @Keep
    public void play(String streamId) {
        // A second call replaces stream, so the earlier fetch's callback sees a different stream
        // and drops its result.
        this.playingId = streamId;
        this.stream = FKStream.newEmptyInstance(streamId);
        this.stream.fetchInBackground(new ViewFetchCallback(this, this.stream));
    }

    void preparePlayback() {
        FKStream stream = this.stream;

        // Compares ids so that a stop or a new play between the fetch and this call cancels the
        // preparation.
        if (!stream.getId().equals(this.playingId)) {
            // probably the user decided to stop the current operation,
            // so we should not bother anymore.
            return;
        }

        if (this.playerCallback != null) {
            // Listeners learn of the stream before the player is prepared; failures use the same
            // method with a null stream.
            this.playerCallback.onPlayerWillPlay(stream, null);
        }

        Uri[] uris = {Uri.parse(stream.getPlaybackUrl())};
        MediaSource[] mediaSources = new MediaSource[uris.length];

        for (int idx = 0; idx < uris.length; idx++) {
            // The empty anonymous listener means the source events are received but ignored.
            mediaSources[idx] = buildMediaSource(uris[idx], null, handler, new DefaultMediaSourceEventListener() {
            });
        }

        // With the single URI built above, the source is used directly and
        // ConcatenatingMediaSource is not involved.
        MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);

        // ask for playback!
        player.prepare(mediaSource, true, false);
    }

    @Keep
    public void seekTo(long time) {
        // Without an active request the seek is ignored; the time is passed to ExoPlayer's seekTo
        // as a position in milliseconds.
        if (!isPlaying()) {
            return;
        }

        player.seekTo(time);
    }

    @Keep
    public void setPlayerListener(FKPlayerView.Callback playerListener) {
        this.playerCallback = playerListener;
    }

    @Keep
    public void stop() {
        // Clearing the id first makes any fetch still in flight stop at the id check in
        // preparePlayback.
        this.playingId = null;
        player.stop();
    }

    /**
     * The player is released when this view leaves its window, and built anew if it comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (released) {
            removeView(playerView);
            initPlayer();
            released = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops and then releases, so the old player is not used again; onAttachedToWindow builds
        // a replacement before the next use.
        stop();
        player.release();
        released = true;
    }

    void onFetchError(FKError error) {
        // Clearing the id makes isPlaying false, and seekTo is then ignored.
        this.playingId = null;
        if (this.playerCallback != null) {
            this.playerCallback.onPlayerWillPlay(null, error);
        }
    }

    /**
     * onPlayerWillPlay is called with a stream before preparation, or with an error from a fetch
     * or from the player.
     */
    public interface Callback {
        @Keep
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        @Keep
        void onPlayerWillPlay(@Nullable FKStream stream, @Nullable FKError error);
    }

    /**
     * Only errors and state changes reach playerCallback; every other event is just logged at
     * verbose level.
     */
    class PlayerEventListener implements Player.EventListener {

        @Override
        public void onLoadingChanged(boolean isLoading) {
            DebugLog.log(Log.VERBOSE, TAG, "onLoadingChanged");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            DebugLog.log(Log.VERBOSE, TAG, "onPlaybackParametersChanged");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            DebugLog.log(Log.VERBOSE, TAG, "onPlayerError");
            if (playerCallback != null) {
                // A player error is reported with a null stream, but playingId stays set, so
                // isPlaying still returns true afterwards.
                playerCallback.onPlayerWillPlay(null, FKError.fromMessage(error.getLocalizedMessage()));
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            DebugLog.log(Log.VERBOSE, TAG, "onPlayerStateChanged");

            if (playerCallback != null) {
                playerCallback.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            DebugLog.log(Log.VERBOSE, TAG, "onPositionDiscontinuity");
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            DebugLog.log(Log.VERBOSE, TAG, "onRepeatModeChanged");
        }

        @Override
        public void onSeekProcessed() {
            DebugLog.log(Log.VERBOSE, TAG, "onSeekProcessed");
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            DebugLog.log(Log.VERBOSE, TAG, "onShuffleModeEnabledChanged");
        }

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            DebugLog.log(Log.VERBOSE, TAG, "onTimelineChanged");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            DebugLog.log(Log.VERBOSE, TAG, "onTracksChanged");
        }
    }

    /**
     * Static and holding the view weakly, so a slow fetch does not keep a detached view in memory.
     */
    private static class ViewFetchCallback implements FKStream.FetchCallback {
        private final WeakReference<FKPlayerView> viewRef;
        private final FKStream stream;

        ViewFetchCallback(FKPlayerView view, FKStream stream) {
            this.viewRef = new WeakReference<>(view);
            this.stream = stream;
        }

        @Override
        public void done(@Nullable FKError error) {
            FKPlayerView view = viewRef.get();
            // When the view has been collected, or plays another stream since, the fetch result is
            // dropped.
            if (view == null || view.stream != stream) {
                // possibly deallocated … or restored
                return;
            }

            if (error != null) {
                // an error occurred (too bad)
                view.onFetchError(error);
                return;
            }

            // preparePlayback repeats the check against playingId, which also catches a stop made
            // after this stream was started.
            view.preparePlayback();
        }
    }
}
