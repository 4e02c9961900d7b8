/*
 * Lists the allocation profiling modes, each read from and written to JSON as the string in its
 * SerializedName.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum AllocationProfilingMode {
  @Expose
  @SerializedName("bci")
  BCI,

  @Expose
  @SerializedName("counting")
  COUNTING,

  @Expose
  @SerializedName("heapSampling")
  HEAP_SAMPLING
}
