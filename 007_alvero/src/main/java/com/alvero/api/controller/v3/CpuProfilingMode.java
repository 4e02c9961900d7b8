/*
 * Lists the CPU profiling modes, each written to and read from JSON as the string in its
 * SerializedName.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum CpuProfilingMode {

  @Expose
  @SerializedName("sampling")
  SAMPLING,

  @Expose
  @SerializedName("tracing")
  TRACING,

  @Expose
  @SerializedName("callCounting")
  CALL_COUNTING
}
