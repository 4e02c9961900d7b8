/*
 * Abstract attach outcome: the endpoint port and IP address, a failure flag, and an error message.
 */
package com.alvero.attach.model;

import com.alvero.common.NotNull;
import com.alvero.common.Nullable;

public abstract class AttachOutcome {
  public abstract int getPort();

  public abstract @Nullable String getIpAddress();

  public abstract boolean isFailed();

  public abstract @NotNull String getErrorMessage();
}
