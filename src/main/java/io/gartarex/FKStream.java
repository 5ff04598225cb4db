/*
 * Holds a stream's id and its ingest and playback URLs, and talks to the streaming service.
 * request is the shared HTTP helper. It runs on one background thread, sends the client key and
 * application id as headers, parses a 2xx body as JSON and posts either the JSON or an FKError to
 * the main thread. fetchInBackground fills an id-only stream from GET /streams/{id}, and fromJson
 * builds a stream from a response.
 */
package io.gartarex;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A live stream of the streaming service: where it is published (ingest) and played (playback).
 */
@Keep
public class FKStream {
    private static final String TAG = FKStream.class.getSimpleName();
    /**
     * One thread serves all instances, so requests run one at a time in the order they were made.
     */
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();

    private final String id;
    /**
     * Null until update succeeds.
     */
    private String ingestUrl;
    private String playbackUrl;

    private FKStream(String id) {
        this.id = id;
    }

    /**
     * A stream that knows only its id; {@link #fetchInBackground(FetchCallback)} fills it in.
     */
    @Keep
    public static FKStream newEmptyInstance(String id) {
        return new FKStream(id);
    }

    @Keep
    public String getId() {
        return id;
    }

    @Keep
    public String getIngestUrl() {
        return ingestUrl;
    }

    @Keep
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    void update(JSONObject json) throws JSONException {
        // getString throws JSONException when a key is missing. If only playbackUrl is missing,
        // ingestUrl has already been replaced.
        ingestUrl = json.getString("ingestUrl");
        playbackUrl = json.getString("playbackUrl");
    }

    static FKStream fromJson(JSONObject json) throws JSONException {
        FKStream stream = new FKStream(json.getString("id"));
        stream.update(json);
        return stream;
    }

    /**
     * Asks the service for this stream off the main thread, and answers on the main thread.
     */
    @Keep
    public void fetchInBackground(final FetchCallback callback) {
        // The id is URL-encoded, so characters such as "/" stay inside one path segment.
        request("GET", "/streams/" + Uri.encode(id), new ResponseCallback() {
            @Override
            public void done(@Nullable JSONObject json, @Nullable FKError error) {
                // A body without ingestUrl or playbackUrl becomes an error that names the stream.
                if (error == null) {
                    try {
                        update(json);
                    } catch (JSONException e) {
                        error = FKError.fromMessageAndCause("Invalid stream " + id, e);
                    }
                }
                callback.done(error);
            }
        });
    }

    /**
     * Calls the streaming service on a background thread; the answer (a JSON object) or the error
     * comes back on the main thread.
     */
    static void request(final String method, final String path, final ResponseCallback callback) {
        // Built on the main looper, so the callback runs on the main thread whatever thread calls
        // request.
        final Handler main = new Handler(Looper.getMainLooper());
        requests.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                FKError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Gartarex.getApiUrl() + path).openConnection();
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("X-Client-Key", String.valueOf(Gartarex.getClientKey()));
                    connection.setRequestProperty("X-Application-Id", String.valueOf(Gartarex.getApplicationId()));
                    int status = connection.getResponseCode();
                    // Any status outside 200–299 is an error; for example, 404 / 100 = 4.
                    if (status / 100 != 2) {
                        error = FKError.fromMessage("The streaming service answered " + status + " to " + method + " " + path);
                    } else {
                        // The body is read as UTF-8 and must be a JSON object; otherwise the
                        // JSONException below reports it.
                        try (InputStream in = connection.getInputStream()) {
                            json = new JSONObject(IOUtils.toString(in, "UTF-8"));
                        }
                    }
                    connection.disconnect();
                } catch (IOException | JSONException e) {
                    DebugLog.warn(TAG, "Request failed: " + e);
                    error = FKError.fromMessageAndCause("The streaming service could not be reached.", e);
                }
                // Copied into final locals so the posted Runnable can use them.
                final JSONObject result = json;
                final FKError failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(result, failure);
                    }
                });
            }
        });
    }

    interface ResponseCallback {
        void done(@Nullable JSONObject json, @Nullable FKError error);
    }

    @Keep
    public interface FetchCallback {
        @Keep
        void done(@Nullable FKError error);
    }
}
