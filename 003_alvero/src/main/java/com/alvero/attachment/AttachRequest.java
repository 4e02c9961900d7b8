/*
 * Immutable parameters of an attach request, deserialized by Gson from the attachToVm command's
 * JSON params; the serialized names pid, options, java32 and java64 fix the expected field names.
 */
package com.alvero.attachment;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class AttachRequest {
  @SerializedName("pid") private final int pid;
  @SerializedName("options") @Nullable private final String options;
  @SerializedName("java32") @Nullable private final String java32;
  @SerializedName("java64") @Nullable private final String java64;

  public AttachRequest(int pid, @Nullable String executableOptionsPrefix, @Nullable String java32, @Nullable String java64) {
    this.pid = pid;
    // The constructor's executableOptionsPrefix argument is stored under the serialized name
    // "options" and read back through getOptions.
    options = executableOptionsPrefix;
    this.java32 = java32;
    this.java64 = java64;
  }

  @Nullable
  public String getOptions() {
    return options;
  }

  public int getPid() {
    return pid;
  }

  @Nullable
  public String getJava32() {
    return java32;
  }

  @Nullable
  public String getJava64() {
    return java64;
  }
}
