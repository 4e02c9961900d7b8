/*
 * Holds the optional mode and interval sent with Controller.startAllocationProfiling, which Gson
 * serializes as "mode" and "interval". Both fields start null and may stay null, and each setter
 * stores its argument and returns this so calls can be chained.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public class AllocationProfilingOptions {
  @Expose
  @SerializedName("mode")
  @Nullable
  private AllocationProfilingMode myMode;

  @Expose
  @SerializedName("interval")
  @Nullable
  private Long myInterval;

  @Nullable
  public AllocationProfilingMode getMode() {
    return myMode;
  }

  @NotNull
  public AllocationProfilingOptions setMode(@Nullable AllocationProfilingMode mode) {
    myMode = mode;
    return this;
  }

  @Nullable
  public Long getInterval() {
    return myInterval;
  }

  @NotNull
  public AllocationProfilingOptions setInterval(@Nullable Long interval) {
    myInterval = interval;
    return this;
  }
}
