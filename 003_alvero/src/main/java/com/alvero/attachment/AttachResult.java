/*
 * Abstract attach outcome: either an endpoint (port, nullable IP address) or an error with its
 * message.
 */
package com.alvero.attachment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AttachResult {
  public abstract int getPort();

  @Nullable
  public abstract String getIpAddress();

  public abstract boolean hasError();

  @NotNull
  public abstract String getErrorMessage();
}
