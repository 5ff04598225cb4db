/*
 * Immutable error that the SDK hands to its callbacks: a message plus an optional cause. Only SDK
 * code can create one, through the two factories. toString returns the message, so "Error: " +
 * error shows that message.
 */
package io.gartarex;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * An error of the SDK; its text is its message.
 */
@Keep
public class FKError {
    private final String message;
    @Nullable
    private final Throwable cause;

    private FKError(String message, @Nullable Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    static FKError fromMessage(String message) {
        return new FKError(message, null);
    }

    static FKError fromMessageAndCause(String message, Throwable cause) {
        return new FKError(message, cause);
    }

    @Keep
    public String getMessage() {
        return message;
    }

    @Keep
    @Nullable
    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return message;
    }
}
