package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

/**
 * Defines settings of allocation profiling.
 * Modified object is returned to allow fluent activation.
 */
public class AllocationProfilingSettings {

  /**
   * Mode to allocation profiling.
   */
  @Expose
  @SerializedName("mode")
  @Nullable
  private AllocationProfilingMode myMode;

  /**
   * Interval (in objects allocated) between records for allocation profiling via sampling.
   * Larger values have less overhead but results are less accurate.
   * Optional argument;
   * only effective with {@link AllocationProfilingMode#SAMPLED_STACKS},
   * ignored otherwise.
   */
  @Expose
  @SerializedName("interval")
  @Nullable
  private Integer myInterval;

  /**
   * Limit of objects size to be tracked by allocation profiler.
   * Objects with size larger that the limit will not be shown in memory snapshots.
   * Optional argument.
   */
  @Expose
  @SerializedName("sizeLimit")
  @Nullable
  private Integer mySizeLimit;

  /**
   * Interval for bytes allocation sampling (e.g. record each N bytes allocated).
   * Optional argument.
   */
  @Expose
  @SerializedName("recordEach")
  @Nullable
  private Integer myRecordEach;

  /**
   * Interval (in bytes) between records produced by heap sampling mode.
   * Optional argument.
   */
  @Expose
  @SerializedName("heapSamplingInterval")
  @Nullable
  private Integer myHeapSamplingInterval;

  /**
   * @return mode to allocation profiling
   */
  @Nullable
  public AllocationProfilingMode getMode() {
    return myMode;
  }

  /**
   * @param mode allocation profiling mode
   */
  @NotNull
  public AllocationProfilingSettings setMode(@Nullable AllocationProfilingMode mode) {
    myMode = mode;
    // Returns this for chaining; null clears the mode.
    return this;
  }

  @Deprecated
  @Nullable
  public Integer getSizeLimit() {
    return mySizeLimit;
  }

  /**
   * Limit of objects size to be tracked by allocation profiler.
   * Objects with size larger that the limit will not be shown in memory snapshots.
   * @param limit non-negative
   * @return modified settings
   */
  @Deprecated
  @NotNull
  public AllocationProfilingSettings setSizeLimit(@Nullable Integer limit) {
    // Not range checked, unlike setHeapSamplingInterval.
    mySizeLimit = limit;
    return this;
  }

  @Deprecated
  @Nullable
  public Integer getRecordEach() {
    return myRecordEach;
  }

  @Deprecated
  @NotNull
  public AllocationProfilingSettings setRecordEach(@Nullable Integer each) {
    // No validation, so any value, null included, is stored.
    myRecordEach = each;
    return this;
  }

  /**
   * @return interval (in bytes) between records produced by heap sampling mode
   */
  @Deprecated
  @Nullable
  public Integer getHeapSamplingInterval() {
    return myHeapSamplingInterval;
  }

  /**
   * Sets interval (in bytes) between records produced by heap sampling mode.
   * @param interval non-negative
   * @return modified settings
   */
  @Deprecated
  @NotNull
  public AllocationProfilingSettings setHeapSamplingInterval(@Nullable Integer interval) {
    // Null is allowed and clears the value; zero passes the check.
    if (interval != null  &&  interval < 0) {
      // The check comes before the assignment, so a rejected call leaves the previous value in
      // place.
      throw new IllegalArgumentException("Heap sampling interval is negative: " + interval);
    }
    myHeapSamplingInterval = interval;
    return this;
  }

  /**
   * @return Interval (in objects allocated) between records for allocation profiling via sampling.
   * Larger values have less overhead but results are less accurate.
   */
  @Nullable
  public Integer getInterval() {
    return myInterval;
  }

  /**
   * Sets the interval for allocation profiling via sampling.
   * @param interval non-negative
   * @return modified settings
   */
  @NotNull
  public AllocationProfilingSettings setInterval(@Nullable Integer interval) {
    // Negative values are documented as disallowed but are stored without a check.
    myInterval = interval;
    return this;
  }
}
