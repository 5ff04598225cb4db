package io.gartarex;

import android.content.Context;
import android.support.annotation.Keep;

import io.gartarex.sdk.BuildConfig;

/**
 * Entry point of the SDK: keeps the keys and the address of the streaming service.
 */
@Keep
public final class Gartarex {
    /**
     * The setting (a system property) that points the SDK at another streaming service.
     */
    public static final String API_URL_PROPERTY = "gartarex.api.url";

    private static String clientKey;
    private static String applicationId;

    private Gartarex() {
    }

    @Keep
    public static void initialize(Context context, String clientKey, String applicationId) {
        Gartarex.clientKey = clientKey;
        Gartarex.applicationId = applicationId;
    }

    @Keep
    public static void setLogLevel(int level) {
        DebugLog.setLevel(level);
    }

    static String getApiUrl() {
        return System.getProperty(API_URL_PROPERTY, BuildConfig.API_BASE_URL);
    }

    static String getClientKey() {
        return clientKey;
    }

    static String getApplicationId() {
        return applicationId;
    }
}
