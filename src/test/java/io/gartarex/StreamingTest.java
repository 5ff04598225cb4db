/*
 * Tests the streaming path from encoders through an FLV recording to playback. host() sets up what
 * the library expects from a device: the native muxer library, shadow H.264 and AAC encoders, a
 * microphone source, and a BackendServer whose URL is published through Gartarex.API_URL_PROPERTY
 * before Gartarex.initialize runs. Tests request streams from that server and feed camera preview
 * frames. Recordings are read back through flvTags, which turns each FLV tag into its type and
 * first body bytes so that output can be compared as short strings.
 */
package io.gartarex;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.ViewGroup;

import com.cyratec.cyratec.AppHost;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.UriMediaSource;
import com.ixsaria.jni.IxsaRia;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    /**
     * The shadow video encoder reports these as its codec data csd-0 and csd-1, and recordings are
     * expected to carry them; AAC_CONFIG is the audio counterpart.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xe9};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    static final byte[] AAC_CONFIG = {0x12, 0x08};

    private BackendServer server;

    /**
     * The host's part: the device's native library, its H.264 and AAC encoders (a NAL unit or a
     * frame per input, with their codec data) and a microphone delivering 20 ms of sound at a time.
     */
    public static BackendServer host() throws IOException {
        // The native library is loaded from the build output before anything calls into IxsaRia.
        System.load(new File("target/native/libixsaria.so").getAbsolutePath());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4 << 20, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Each encoded frame is a fixed prefix plus the first two input bytes, which keeps
                // the output small and tied to its input.
                out.put(new byte[]{0, 0, 0, 1, 0x65, in.get(0), in.get(1)});
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                // Set when the codec is configured, so the encoder's output format carries the
                // codec-specific data.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }
        }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(new byte[]{0x21, 0x10, 0x04});
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(AAC_CONFIG));
            }
        }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeping 20 ms per read paces capture like a live microphone; an interrupted
                    // read reports zero bytes, and any other read reports the whole requested
                    // size.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        BackendServer server = new BackendServer(0, Files.createTempDirectory("streams").toFile());
        server.start();
        // Set before Gartarex.initialize so that initialisation already sees this server's URL;
        // stop() clears it after each test.
        System.setProperty(Gartarex.API_URL_PROPERTY, server.getUrl());
        Gartarex.initialize(RuntimeEnvironment.getApplication(), "client-key", "app-id");
        return server;
    }

    @Before
    public void start() throws IOException {
        server = host();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty(Gartarex.API_URL_PROPERTY);
    }

    /** The FLV tags of a file: type, then the first bytes of the body. */
    public static List<String> flvTags(byte[] flv) {
        // An FLV file begins with the three signature bytes "FLV".
        assertEquals("FLV", new String(flv, 0, 3));
        List<String> tags = new ArrayList<>();
        // Tags start at offset 13, after the 9-byte FLV header and the 4-byte previous-tag size
        // that comes before the first tag; the loop stops once less than a full 11-byte tag header
        // remains.
        for (int at = 13; at + 11 <= flv.length; ) {
            // Bytes 1 to 3 of a tag header hold the big-endian body size, and masking each byte
            // with 0xff stops sign extension.
            int size = ((flv[at + 1] & 0xff) << 16) | ((flv[at + 2] & 0xff) << 8) | (flv[at + 3] & 0xff);
            // The type byte is printed in decimal, so audio tags read 8 and video tags read 9.
            StringBuilder tag = new StringBuilder(String.valueOf(flv[at]));
            for (int i = 0; i < Math.min(size, 9); i++) {
                tag.append(String.format(" %02x", flv[at + 11 + i]));
            }
            tags.add(tag.toString());
            // Skips the 11-byte header, the body and the 4-byte previous-tag-size trailer: a tag
            // with a 4-byte body at offset 13 puts the next tag at 32.
            at += 11 + size + 4;
        }
        return tags;
    }

    static FKStream requestStream() {
        // One-element arrays let the callback lambda hand back its results.
        final FKStream[] stream = new FKStream[1];
        final FKError[] error = new FKError[1];
        new FKStreamer(null).requestStream((s, e) -> {
            stream[0] = s;
            error[0] = e;
        });
        // Waits until either result arrives, then fails the test if the request reported an error.
        AppHost.idleUntil(() -> stream[0] != null || error[0] != null);
        assertNull(error[0]);
        return stream[0];
    }

    @Test
    public void muxerDropsPacketsUntilTheFirstVideoPacketAndNeedsADestination() throws IOException {
        IxsaRia.StreamingContext context = new IxsaRia().newContext();
        File out = File.createTempFile("stream", ".flv");
        // Starting fails while no destination is set.
        assertFalse(context.start());

        context.setDestination(out.getPath());
        assertTrue(context.configure(640, 480, 1000000, 60));
        context.setVideoExtradata(concat(SPS, PPS), SPS.length + PPS.length);
        // The context becomes ready only once both the video and the audio codec data are set.
        assertFalse(context.isReady());
        context.setAudioExtradata(AAC_CONFIG);
        assertTrue(context.isReady());
        assertTrue(context.start());
        // This audio packet comes before any video packet and is dropped: the expected tags are
        // the two configuration tags, then the video packet, then only the later audio packet.
        context.writePacket(IxsaRia.PacketType.FFW_AUDIO, new byte[]{1, 2}, 2, 0, false);
        context.writePacket(IxsaRia.PacketType.FFW_VIDEO, new byte[]{0, 0, 1, 0x65, 7}, 5, 1000, true);
        context.writePacket(IxsaRia.PacketType.FFW_AUDIO, new byte[]{3, 4}, 2, 2000, false);
        context.stop();

        assertEquals(Arrays.asList(
                "9 17 00 00 00 00 01 42 00 1f", "8 af 00 12 08",
                "9 17 01 00 00 00 00 00 00 02", "8 af 01 03 04"), flvTags(Files.readAllBytes(out.toPath())));
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf already puts a at the front of the longer array, and b is then copied in after
        // it.
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void requestedStreamIsPublishedAsAnFlvRecording() throws IOException {
        CameraHost.installCameras();
        CameraHost.grantPermissions();
        CameraHost camera = new CameraHost();
        camera.show(FKCamera.Position.BACK);
        FKStream stream = requestStream();
        final List<String> events = new ArrayList<>();

        camera.streamer.startStreaming(stream, callback(events));
        assertTrue(camera.streamer.isStreaming());
        Camera.Size size = CameraHost.openedCamera(camera.camera).getParameters().getPreviewSize();
        // A preview frame is fed on every check, so the encoder keeps getting input until the
        // stream reports that it is live.
        AppHost.idleUntil(() -> {
            shadowOf(CameraHost.openedCamera(camera.camera)).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            return events.contains("live");
        });
        camera.streamer.stopStreaming();

        // The expected order is start without error, streaming on, live, stop without error,
        // streaming off.
        assertEquals(Arrays.asList("start " + stream.getId() + " null", "streaming true", "live", "stop null", "streaming false"), events);
        assertFalse(camera.streamer.isStreaming());
        byte[] recording;
        // The recording is read back over HTTP from the stream's playback URL.
        try (InputStream in = new URL(stream.getPlaybackUrl()).openStream()) {
            recording = IOUtils.toByteArray(in);
        }
        List<String> tags = flvTags(recording);
        // In the recording the audio configuration tag comes first and the video configuration tag
        // second, followed by the first video frame and, somewhere, an encoded audio frame.
        assertEquals("8 af 00 12 08", tags.get(0));
        assertEquals("9 17 00 00 00 00 01 42 00 1f", tags.get(1));
        assertEquals("9 27 01 00 00 00 00 00 00 03", tags.get(2));
        assertTrue(tags.contains("8 af 01 21 10 04"));

        events.clear();
        // An empty stream instance must be refused in the start callback with a "Cannot stream"
        // error and must leave the streamer stopped.
        camera.streamer.startStreaming(FKStream.newEmptyInstance("no-ingest"), callback(events));
        assertTrue(events.get(0).startsWith("start no-ingest Cannot stream"));
        assertFalse(camera.streamer.isStreaming());
    }

    static FKStreamer.StreamingCallback callback(final List<String> events) {
        return new FKStreamer.StreamingCallback() {
            public void onSteamWillStartUnless(FKStream s, FKError error) {
                // The error is concatenated as it is, so a start without error is recorded with
                // the text null.
                events.add("start " + s.getId() + " " + error);
            }

            public void onStreamDidBecomeLive(FKStream s) {
                events.add("live");
            }

            public void onStreamDidStop(FKStream s, FKError error) {
                events.add("stop " + error);
            }

            public void onStreamingUpdateAvailable(boolean streaming) {
                events.add("streaming " + streaming);
            }
        };
    }

    @Test
    public void streamingServiceFailureIsAnError() {
        final FKError[] error = new FKError[1];
        // Stopping the server first makes the stream request fail, and the failure must reach the
        // callback as an error.
        server.stop();
        new FKStreamer(null).requestStream((s, e) -> error[0] = e);
        AppHost.idleUntil(() -> error[0] != null);
        assertNotNull(error[0]);
    }

    @Test
    public void playerViewPlaysTheLastStreamAskedForAndStopsWhenRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        FKStream first = requestStream();
        FKStream stream = requestStream();
        final List<String> events = new ArrayList<>();
        FKPlayerView view = new FKPlayerView(context);
        view.setPlayerListener(new FKPlayerView.Callback() {
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                events.add("state " + state);
            }

            public void onPlayerWillPlay(FKStream s, FKError error) {
                events.add(s != null ? "play " + s.getId() : "error");
            }
        });

        view.play(first.getId());
        // Asking for a second stream straight away must replace the first, so only the second is
        // reported as played.
        view.play(stream.getId());
        AppHost.idleUntil(() -> events.contains("play " + stream.getId()));
        assertFalse(events.contains("play " + first.getId()));
        UriMediaSource source = (UriMediaSource) view.getExoPlayerView().getPlayer().getMediaSource();
        assertEquals(stream.getPlaybackUrl(), source.getUri().toString());
        assertTrue(events.contains("state " + Player.STATE_BUFFERING));
        view.seekTo(1500);
        assertEquals(1500, view.getExoPlayerView().getPlayer().getCurrentPosition());
        // stop() also detaches the media source from the player.
        view.stop();
        assertFalse(view.isPlaying());
        assertNull(view.getExoPlayerView().getPlayer().getMediaSource());

        // An unknown stream id is reported through onPlayerWillPlay with a null stream.
        view.play("no-such-stream");
        AppHost.idleUntil(() -> events.contains("error"));
        assertFalse(view.isPlaying());

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(view);
        view.play(stream.getId());
        AppHost.idleUntil(() -> view.getExoPlayerView().getPlayer().getMediaSource() != null);
        ((ViewGroup) view.getParent()).removeView(view);
        assertFalse(view.isPlaying());
        assertNull(view.getExoPlayerView().getPlayer().getMediaSource());
        events.clear();
        screen.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.play(stream.getId());
        AppHost.idleUntil(() -> events.contains("play " + stream.getId()));
        assertNotNull(view.getExoPlayerView().getPlayer().getMediaSource());
    }
}
