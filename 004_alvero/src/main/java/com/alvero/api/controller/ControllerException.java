package com.alvero.api.controller;

import com.alvero.asserts.NotNull;

/**
 * Thrown when interaction with the agent could not be started or caused an error.
 */
public class ControllerException extends RuntimeException {
  /**
   * Constructs a new {@code ControllerException} with the specified detail message.
   *
   * @param message the detail message
   * @see Throwable#getMessage()
   */
  public ControllerException(@NotNull String message) {
    // The message must not be null, as annotated.
    super(message);
  }
}
