package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

/**
 * For exceptions with human-readable message (for example, "Cannot read file config.xml", "Unknown file format", etc).
 */
public class PresentableException extends RuntimeException {

  /**
   * Runs after the error dialog closes; null means nothing to run.
   */
  @Nullable
  private final Runnable myAfterDialogRunnable;

  public PresentableException(@NotNull String message) {
    this(message, null, null);
  }

  /**
   * Creates (if needed) or returns PresentableException constructed from throwable specified.
   * @param throwable any throwable
   * @return PresentableException
   */
  @NotNull
  public static PresentableException wrap(@NotNull Throwable throwable) {
    //noinspection ConstantConditions
    if (throwable == null) throw new IllegalArgumentException();
    // Returns an existing PresentableException unchanged rather than nesting it inside another
    // one.
    if (throwable instanceof PresentableException) {
      return (PresentableException) throwable;
    } else {
      // Falls back to the class name when the throwable has no message, since the constructor
      // rejects a null or empty one.
      String message = throwable.getMessage();
      return new PresentableException(message == null || message.isEmpty() ? throwable.getClass().getName() : message, throwable);
    }
  }

  public PresentableException(@NotNull String message, @NotNull Throwable throwable) {
    this(message, throwable, null);
  }

  /**
   *
   * @param message mandatory non-empty message
   * @param stackTraceCause optional underlying exception (the cause of this exception).
   * @param afterDialogRunnable optional runnable returned by {@link #getAfterDialogRunnable()}
   */
  public PresentableException(@NotNull String message, @Nullable Throwable stackTraceCause, @Nullable Runnable afterDialogRunnable) {
    // The super call must come first, so the message checks run only after the superclass already
    // holds it.
    super(message, stackTraceCause);
    //noinspection ConstantConditions
    if (message == null) throw new IllegalArgumentException();
    // An empty message is rejected because the message is what the user is shown.
    if (message.isEmpty()) throw new RuntimeException("Empty message");
    myAfterDialogRunnable = afterDialogRunnable;
  }

  public PresentableException(@NotNull String message, @NotNull String stackTraceText) {
    // The stack trace text travels as the message of a nested exception set as the cause.
    this(message, new PresentableException(stackTraceText), null);
  }

  @Nullable
  public final Runnable getAfterDialogRunnable() {
    return myAfterDialogRunnable;
  }
}
