/*
 * Unchecked exception for protocol failures that stores its own cause and an optional cleanup
 * action, both returned by final getters.
 */
package com.alvero.protocol;

public class CommunicationException extends RuntimeException {
  /**
   * Held here rather than passed to super, so getCause reports this field, which may be null.
   */
  private final Throwable cause;
  private final Runnable cleanup;

  public CommunicationException(String message) {
    this(checkNotNull(message, 1), null, null);
  }

  public CommunicationException(String message, Throwable cause) {
    this(checkNotNull(message, 1), checkNotNull(cause, 2), null);
  }

  /**
   * Only the message is checked here; cause and cleanup may both be null.
   */
  public CommunicationException(String message, Throwable cause, Runnable cleanup) {
    super(checkNotNull(message, 1));
    this.cause = cause;
    this.cleanup = cleanup;
  }

  /**
   * Wraps causeText in a nested CommunicationException so that it becomes the cause; a null
   * argument fails with IllegalArgumentException naming position 1 or 2.
   */
  public CommunicationException(String message, String causeText) {
    this(checkNotNull(message, 1), new CommunicationException(checkNotNull(causeText, 2)), null);
  }

  private static <T> T checkNotNull(T value, int index) {
    if (value == null) throw new IllegalArgumentException("Parameter " + index + " must not be null");
    return value;
  }

  public final Throwable getCause() {
    return this.cause;
  }

  public final Runnable getCleanup() {
    return cleanup;
  }
}
