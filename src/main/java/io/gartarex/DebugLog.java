package io.gartarex;

import android.util.Log;

/**
 * The SDK's log: messages below the level set through {@link Gartarex#setLogLevel(int)} are
 * dropped.
 */
class DebugLog {
    private static final String TAG = "Gartarex";

    private static int level = Log.INFO;

    static void setLevel(int level) {
        DebugLog.level = level;
    }

    static void log(int level, String tag, String msg) {
        if (level >= DebugLog.level) {
            Log.println(level, tag, msg);
        }
    }

    /**
     * Logs the name of the calling method.
     */
    static void trace() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        log(Log.VERBOSE, TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    static void info(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }
}
