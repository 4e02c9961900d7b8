/*
 * Runtime exception that requires a non-empty message and can carry an optional cleanup Runnable
 * for callers to use. wrap returns an existing ProfilerException as it is and converts any other
 * throwable into one.
 */
package com.alvero.files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerException extends RuntimeException {
    @Nullable
    private final Runnable cleanup;

    public ProfilerException(@NotNull String message) {
        this(message, null, null);
    }

    public static @NotNull ProfilerException wrap(@NotNull Throwable throwable) {
        if (throwable instanceof ProfilerException) {
            return (ProfilerException) throwable;
        }
        String message = throwable.getMessage();
        // Falls back to toString, which includes the class name, when the message is null or
        // empty, because the constructor refuses empty messages.
        return new ProfilerException(message == null || message.isEmpty() ? throwable.toString() : message, throwable);
    }

    public ProfilerException(@NotNull String message, @NotNull Throwable cause) {
        this(message, cause, null);
    }

    /**
     * An empty message makes the constructor throw a plain RuntimeException instead of completing.
     */
    public ProfilerException(@NotNull final String message, @Nullable final Throwable cause, @Nullable final Runnable pCleanup) {
        super(message, cause);
        if (message.isEmpty()) {
            throw new RuntimeException("Empty message");
        }
        cleanup = pCleanup;
    }

    /**
     * info becomes a nested ProfilerException cause, so it must not be empty either.
     */
    public ProfilerException(@NotNull String message, @NotNull String info) {
        this(message, new ProfilerException(info), null);
    }

    /**
     * Returns the Runnable given at construction, or null; this class never runs it.
     */
    @Nullable
    public final Runnable getCleanup() {
        return cleanup;
    }
}
