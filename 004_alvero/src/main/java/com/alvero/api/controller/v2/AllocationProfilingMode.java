package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Allocation profiling mode.
 */
public enum AllocationProfilingMode {
  /** Collect allocation information by injecting bytecode into allocation sites. This mode allows tracking allocations of individual objects. */
  @Expose
  @SerializedName("bci")
  BCI,

  /** Collect allocation information by counting allocations with minimum impact on profiled
   * application and minimum precision of the results. Note that such information is over-simplified
   * (e.g. groups allocations of different sizes together, and may be inaccurate in multi-threaded
   * application).
   */
  @Expose
  @SerializedName("counting")
  COUNTING,
  
  /**
   * Allocation profiling which exactly reproduces full call stack at the allocation site for each allocation.
   */
  @Deprecated
  @Expose
  @SerializedName("exactStacks")
  EXACT_STACKS,
  
  /**
   * Allocation profiling via sampling.
   * @see AllocationProfilingSettings#setInterval(Integer) 
   */
  @Deprecated
  @Expose
  @SerializedName("sampledStacks")
  SAMPLED_STACKS,
  
  /**
   * Allocation profiling via heap sampling.
   * 
   * @see AllocationProfilingSettings#setHeapSamplingInterval(Integer)
   */
  @Expose
  @SerializedName("heapSampling")
  HEAP_SAMPLING,
}
