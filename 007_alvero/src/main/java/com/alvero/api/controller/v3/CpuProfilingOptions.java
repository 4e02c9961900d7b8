/*
 * Gathers the mode plus the nested sampling and tracing sub-options sent with
 * Controller.startCpuProfiling, which Gson serializes as "mode", "samplingOptions" and
 * "tracingOptions". All three fields may be null, and each setter returns this so a full request
 * can be built in one chained expression.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public class CpuProfilingOptions {

  @Expose
  @SerializedName("mode")
  @Nullable
  private CpuProfilingMode myMode;

  /**
   * Its own fields become a nested JSON object under this key.
   */
  @Expose
  @SerializedName("samplingOptions")
  @Nullable
  private SamplingOptions mySamplingOptions;

  /**
   * Set independently of the mode; nothing in this class checks that the sub-options match the
   * chosen mode.
   */
  @Expose
  @SerializedName("tracingOptions")
  @Nullable
  private TracingOptions myTracingOptions;


  @Nullable
  public CpuProfilingMode getMode() {
    return myMode;
  }

  @NotNull
  public CpuProfilingOptions setMode(@Nullable CpuProfilingMode mode) {
    myMode = mode;
    return this;
  }

  @Nullable
  public SamplingOptions getSamplingOptions() {
    return mySamplingOptions;
  }

  @NotNull
  public CpuProfilingOptions setSamplingOptions(@Nullable SamplingOptions options) {
    mySamplingOptions = options;
    return this;
  }

  @Nullable
  public TracingOptions getTracingOptions() {
    return myTracingOptions;
  }

  @NotNull
  public CpuProfilingOptions setTracingOptions(@Nullable TracingOptions options) {
    myTracingOptions = options;
    return this;
  }
}
