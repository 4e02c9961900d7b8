/*
 * An IOException with a message only. Being final, it cannot be subclassed.
 */
package com.alvero.util;

import java.io.IOException;

public final class DeserializeException extends IOException {
  public DeserializeException(String message) {
    super(message);
  }
}
