/*
 * Immutable request to attach to a process, filled by Gson from the JSON fields pid, options,
 * java32 and java64.
 */
package com.alvero.attach.model;

import com.google.gson.annotations.SerializedName;
import com.alvero.common.Nullable;

public class AttachParams {
  @SerializedName("pid")
  private final int pid;

  @SerializedName("options")
  private final @Nullable String options;

  @SerializedName("java32")
  private final @Nullable String java32;

  @SerializedName("java64")
  private final @Nullable String java64;

  /**
   * Any of the three strings may be null; they are stored as given, without checks.
   */
  public AttachParams(int pid, @Nullable String options, @Nullable String java32, @Nullable String java64) {
    this.pid = pid;
    this.options = options;
    this.java32 = java32;
    this.java64 = java64;
  }

  public @Nullable String getOptions() {
    return options;
  }

  public int getPid() {
    return pid;
  }

  public @Nullable String getJava32() {
    return java32;
  }

  public @Nullable String getJava64() {
    return java64;
  }
}
