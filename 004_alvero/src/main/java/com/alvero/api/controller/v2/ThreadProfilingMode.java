/*
 * Thread profiling modes, written to and read from JSON as "full" and "states".
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum ThreadProfilingMode {
  @SerializedName("full")
  @Expose
  FULL,

  @SerializedName("states")
  @Expose
  STATES
}
