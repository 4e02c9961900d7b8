/*
 * Unchecked exception for failed process handling that may carry a cleanup action for callers.
 * Every constructor funnels into the three-argument one, which rejects an empty message.
 */
package com.alvero.support;

import com.alvero.common.NotNull;
import com.alvero.common.Nullable;

public class ProcessException extends RuntimeException {
  private final @Nullable Runnable cleanup;

  public ProcessException(@NotNull String message) {
    this(message, null, null);
  }

  public static @NotNull ProcessException wrap(@NotNull Throwable e) {
    if (e instanceof ProcessException) {
      return (ProcessException) e;
    }
    // An existing ProcessException is returned as is; otherwise the cause's message becomes the
    // new message, or its toString when the message is null.
    return new ProcessException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
  }

  public ProcessException(@NotNull String message, @NotNull Throwable cause) {
    this(message, cause, null);
  }

  public ProcessException(@NotNull String message, @Nullable Throwable cause,
                          @Nullable Runnable cleanup) {
    super(message, cause);

    if (message.isEmpty())
      throw new RuntimeException("Empty message");

    this.cleanup = cleanup;
  }

  public ProcessException(@NotNull String message, @NotNull String cleanupFailure) {
    // The cleanup failure text becomes a nested ProcessException cause, so it too must be
    // non-empty.
    this(message, new ProcessException(cleanupFailure));
  }

  public final @Nullable Runnable getCleanupAction() {
    return cleanup;
  }
}
