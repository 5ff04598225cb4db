/*
 * Publishes one camera's preview frames and the microphone's audio to an FKStream. startStreaming
 * opens an IxsaRia context to the ingest URL, starts the H.264 and AAC encoders and the recorder,
 * then runs recordAudio on its own thread while CameraHandler pushes frames into encodeFrame.
 * drain moves encoder output into the context, sets codec data from each output format and reports
 * the stream live at its first video packet. Video waits until the audio encoder is configured.
 * stop, reached through stopStreaming or a failure, ends the audio thread, frees encoders and
 * context, and informs the callback.
 */
package io.gartarex;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixsaria.jni.IxsaRia;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Publishes the camera and the microphone to a stream of the streaming service: H.264 and AAC
 * from MediaCodec, written through an IxsaRia streaming context to the stream's ingest URL.
 */
@Keep
public class FKStreamer {
    private static final String TAG = FKStreamer.class.getSimpleName();

    /**
     * Video bitrate of 1.5 Mbit/s, used for both the context and the encoder.
     */
    private static final int VIDEO_BITRATE = 1500 * 1000;
    /**
     * Multiplied by GOP_SECONDS, this gives the keyframe interval in frames passed to configure:
     * 30 * 2 = 60.
     */
    private static final int FRAME_RATE = 30;
    private static final int GOP_SECONDS = 2;
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_BITRATE = 64 * 1000;

    private final CameraHandler cameraHandler;
    /**
     * Used to post liveness reports and audio failures to the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private IxsaRia.StreamingContext context;
    private FKStream stream;
    private StreamingCallback callback;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private AudioRecord audioRecord;
    private Thread audioThread;
    /**
     * Volatile because the audio thread loops on it while stop clears it from another thread.
     */
    private volatile boolean streaming;
    /** Video starts once the microphone's encoder has given its codec data, so the FLV opens with both. */
    private volatile boolean audioConfigured;
    /**
     * Makes sure onStreamDidBecomeLive is sent only once per start.
     */
    private boolean live;
    /**
     * Zero point of the timestamps that audio and video share.
     */
    private long startNanos;

    FKStreamer(CameraHandler cameraHandler) {
        this.cameraHandler = cameraHandler;
    }

    /**
     * Asks the streaming service for a new stream.
     */
    @Keep
    public void requestStream(final RequestStreamCallback callback) {
        // Sends POST /streams. The JSON answer becomes an FKStream, and a body missing the id or
        // the URLs is reported as an invalid stream.
        FKStream.request("POST", "/streams", new FKStream.ResponseCallback() {
            @Override
            public void done(@Nullable JSONObject json, @Nullable FKError error) {
                if (error != null) {
                    callback.done(null, error);
                    return;
                }
                try {
                    callback.done(FKStream.fromJson(json), null);
                } catch (JSONException e) {
                    callback.done(null, FKError.fromMessageAndCause("Invalid stream", e));
                }
            }
        });
    }

    @Keep
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Starts publishing to the stream; the callback hears whether it started, when it is live and
     * when it stopped.
     */
    @Keep
    public void startStreaming(@NonNull FKStream stream, @NonNull StreamingCallback callback) {
        // A second start while streaming is ignored; the new stream and callback are not used and
        // hear nothing.
        if (streaming) {
            return;
        }
        this.stream = stream;
        this.callback = callback;
        // Reset so that each start announces liveness again and waits for fresh audio codec data.
        this.live = false;
        this.audioConfigured = false;

        // The context and the video encoder use the preview size, so the camera must be open
        // before this call.
        Camera.Size size = cameraHandler.getPreviewSize();
        try {
            IxsaRia ixsaRia = new IxsaRia();
            ixsaRia.loadNativeLibrary();
            context = ixsaRia.newContext();
            context.setDestination(stream.getIngestUrl());
            // If configuring or starting the context fails, onSteamWillStartUnless gets an error
            // and streaming stays false.
            if (!context.configure(size.width, size.height, VIDEO_BITRATE, FRAME_RATE * GOP_SECONDS) || !context.start()) {
                context.stop();
                callback.onSteamWillStartUnless(stream, FKError.fromMessage("Cannot stream to " + stream.getIngestUrl()));
                return;
            }
            startEncoders(size);
        } catch (IOException | RuntimeException | LinkageError e) {
            DebugLog.warn(TAG, "Cannot start streaming: " + e);
            releaseEncoders();
            if (context != null) {
                context.stop();
            }
            callback.onSteamWillStartUnless(stream, FKError.fromMessageAndCause("Cannot start streaming.", e));
            return;
        }

        // Set before streaming becomes true, so the first timestamps count from this moment.
        startNanos = System.nanoTime();
        // Must be true before the audio thread starts, because its loop ends as soon as streaming
        // is false.
        streaming = true;
        // A null error tells the callback that streaming has begun.
        callback.onSteamWillStartUnless(stream, null);
        callback.onStreamingUpdateAvailable(true);

        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        }, "fk-audio");
        audioThread.start();
    }

    private void startEncoders(Camera.Size size) throws IOException {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height);
        // Semi-planar input takes U before V, and encodeFrame reorders the NV21 bytes to match.
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        video.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, GOP_SECONDS);
        videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoEncoder.start();

        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AUDIO_SAMPLE_RATE, 1);
        audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audio.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioEncoder.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();

        // Uses at least 4096 bytes, or the platform minimum when that is larger.
        int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
    }

    private long timestampUs() {
        // Converts nanoseconds to the microseconds MediaCodec expects; 2.5 s after start gives
        // 2500000.
        return (System.nanoTime() - startNanos) / 1000;
    }

    /**
     * Encodes one NV21 preview frame; called by the camera handler while streaming.
     */
    void encodeFrame(byte[] nv21, int width, int height) {
        // Frames are dropped until the audio encoder reports its format, so no video packet is
        // written before the audio codec data.
        if (!audioConfigured) {
            return;
        }
        try {
            // With a timeout of 0, a frame that finds no free input buffer is dropped rather than
            // blocking the caller.
            int index = videoEncoder.dequeueInputBuffer(0);
            if (index >= 0) {
                ByteBuffer input = videoEncoder.getInputBuffer(index);
                int frameSize = width * height;
                input.clear();
                input.put(nv21, 0, frameSize);
                // NV21 keeps V before U, the encoder's semi-planar input U before V
                for (int i = frameSize; i + 1 < frameSize * 3 / 2; i += 2) {
                    input.put(nv21[i + 1]);
                    input.put(nv21[i]);
                }
                // The queued size is the number of bytes written, width*height*3/2.
                videoEncoder.queueInputBuffer(index, 0, input.position(), timestampUs(), 0);
            }
            // Output is drained after each frame, on the same thread that delivered the frame.
            drain(videoEncoder, IxsaRia.PacketType.FFW_VIDEO);
        } catch (RuntimeException e) {
            // Any codec or context failure stops streaming and reports the error.
            fail(e);
        }
    }

    private void recordAudio() {
        // 2048 bytes hold 1024 mono 16-bit samples, about 23 ms at 44100 Hz.
        byte[] pcm = new byte[2048];
        try {
            while (streaming) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                // Failed or empty reads are skipped, and the loop checks streaming again.
                if (read <= 0) {
                    continue;
                }
                if (!cameraHandler.isAudioEnabled()) {
                    // Muted audio is sent as silence, so the audio timeline keeps running.
                    java.util.Arrays.fill(pcm, (byte) 0);
                }
                // Waits up to 10 ms (10000 µs) for an input buffer; if none becomes free, this
                // chunk is dropped.
                int index = audioEncoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer input = audioEncoder.getInputBuffer(index);
                    input.clear();
                    input.put(pcm, 0, Math.min(read, input.remaining()));
                    audioEncoder.queueInputBuffer(index, 0, input.position(), timestampUs(), 0);
                }
                drain(audioEncoder, IxsaRia.PacketType.FFW_AUDIO);
            }
        } catch (RuntimeException e) {
            // A failure that happens after stop has cleared streaming is ignored.
            if (streaming) {
                // stop joins the audio thread, so it cannot run on that thread; posting it to the
                // main thread keeps the audio thread from waiting on itself.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        fail(new IllegalStateException("The microphone failed."));
                    }
                });
            }
        }
    }

    /**
     * Hands the encoder's output to the streaming context: its format's codec data as extradata,
     * then the packets.
     */
    private void drain(MediaCodec encoder, IxsaRia.PacketType type) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // With a timeout of 0, this returns at once with either a buffer index or a status
            // code.
            int index = encoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                if (type == IxsaRia.PacketType.FFW_VIDEO) {
                    // The video format carries two codec-data buffers, which are joined into one
                    // extradata block; a missing buffer counts as empty.
                    byte[] extradata = concat(bytes(format.getByteBuffer("csd-0")), bytes(format.getByteBuffer("csd-1")));
                    context.setVideoExtradata(extradata, extradata.length);
                } else {
                    context.setAudioExtradata(bytes(format.getByteBuffer("csd-0")));
                    // Setting this flag lets encodeFrame stop dropping frames.
                    audioConfigured = true;
                }
            } else if (index >= 0) {
                // Codec-config buffers are skipped because the same data already came through the
                // output format. Empty buffers are skipped too.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer output = encoder.getOutputBuffer(index);
                    byte[] packet = new byte[info.size];
                    // Copies info.size bytes, starting at info.offset.
                    output.position(info.offset);
                    output.get(packet);
                    boolean keyframe = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    context.writePacket(type, packet, packet.length, info.presentationTimeUs, keyframe);
                    // The first video packet written marks the stream as live.
                    if (type == IxsaRia.PacketType.FFW_VIDEO && !live) {
                        live = true;
                        final FKStream liveStream = stream;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStreamDidBecomeLive(liveStream);
                            }
                        });
                    }
                }
                // Every dequeued buffer goes back to the encoder, whether or not it was written.
                encoder.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
        }
    }

    private static byte[] bytes(@Nullable ByteBuffer buffer) {
        if (buffer == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate() lets the bytes be read without moving the position of the format's buffer.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /**
     * Stops publishing; the callback hears onStreamDidStop.
     */
    @Keep
    public void stopStreaming() {
        stop(null);
    }

    private void fail(Exception e) {
        DebugLog.warn(TAG, "Streaming failed: " + e);
        stop(FKError.fromMessageAndCause("Streaming failed.", e));
    }

    private void stop(@Nullable FKError error) {
        // Calls after the first stop do nothing.
        if (!streaming) {
            return;
        }
        // Cleared before the join so that recordAudio's loop ends. The join makes sure the audio
        // thread no longer uses the encoders released next.
        streaming = false;
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the encoders are still released afterwards.
            Thread.currentThread().interrupt();
        }
        releaseEncoders();
        context.stop();
        // onStreamDidStop gets a null error after stopStreaming, or the wrapped cause after a
        // failure. onStreamingUpdateAvailable(false) follows it.
        callback.onStreamDidStop(stream, error);
        callback.onStreamingUpdateAvailable(false);
    }

    private void releaseEncoders() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        // Also called after a partial start, so either encoder may still be null.
        for (MediaCodec encoder : new MediaCodec[]{videoEncoder, audioEncoder}) {
            if (encoder != null) {
                encoder.release();
            }
        }
        videoEncoder = null;
        audioEncoder = null;
    }

    @Keep
    public interface RequestStreamCallback {
        @Keep
        void done(@Nullable FKStream stream, @Nullable FKError error);
    }

    @Keep
    public interface StreamingCallback {
        /**
         * Called after each start that is not ignored: a null error means streaming began, and an
         * error means it did not.
         */
        @Keep
        void onSteamWillStartUnless(@Nullable FKStream stream, @Nullable FKError error);

        @Keep
        void onStreamDidBecomeLive(@NonNull FKStream stream);

        @Keep
        void onStreamDidStop(@Nullable FKStream stream, @Nullable FKError error);

        @Keep
        void onStreamingUpdateAvailable(boolean streaming);
    }
}
