/*
 * Carries the CPU sampling settings nested inside CpuProfilingOptions, which Gson serializes as
 * "time", "async", "intervalNs" and "cpuThresholdNs". Every field is an object or a boxed value so
 * it can stay null when unset, and each setter stores its argument unchanged and returns this for
 * chaining.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public class SamplingOptions {

  @Expose
  @SerializedName("time")
  @Nullable
  private Time myTime;

  /**
   * Boolean rather than boolean, so isAsync returns null for a flag that was never set, not false.
   */
  @Expose
  @SerializedName("async")
  @Nullable
  private Boolean myAsync;

  /**
   * Expressed in nanoseconds; for example, a 10 ms interval is 10000000.
   */
  @Expose
  @SerializedName("intervalNs")
  @Nullable
  private Long myIntervalNs;

  /**
   * Also expressed in nanoseconds, the same unit as intervalNs.
   */
  @Expose
  @SerializedName("cpuThresholdNs")
  @Nullable
  private Long myCpuThresholdNs;

  @Nullable
  public Time getTime() {
    return myTime;
  }

  /**
   * Sets {@code time} sampling option.
   */
  @NotNull
  public SamplingOptions setTime(@Nullable Time time) {
    myTime = time;
    return this;
  }

  @Nullable
  public Boolean isAsync() {
    return myAsync;
  }

  /**
   * Sets {@code async} sampling option.
   */
  @NotNull
  public SamplingOptions setAsync(@Nullable Boolean async) {
    myAsync = async;
    return this;
  }

  /**
   * In nanoseconds.
   */
  @Nullable
  public Long getIntervalNs() {
    return myIntervalNs;
  }

  /**
   * Sets {@code intervalNs} sampling option.
   */
  @NotNull
  public SamplingOptions setIntervalNs(@Nullable Long ns) {
    myIntervalNs = ns;
    return this;
  }

  @Nullable
  public Long getCpuThresholdNs() {
    return myCpuThresholdNs;
  }

  /**
   * Sets {@code cpuThresholdNs} sampling option.
   */
  @NotNull
  public SamplingOptions setCpuThresholdNs(@Nullable Long ns) {
    myCpuThresholdNs = ns;
    return this;
  }
}
