/*
 * Thread profiling modes; Gson maps each constant to the ControllerConstants string in its
 * @SerializedName instead of its Java name.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.controller.ControllerConstants;

public enum ThreadProfilingMode {

  @Expose
  @SerializedName(ControllerConstants.VAL_THREAD_MODE_FULL)
  FULL,

  @Expose
  @SerializedName(ControllerConstants.VAL_THREAD_MODE_STATES)
  STATES
}
