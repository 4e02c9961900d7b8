/*
 * Tracing time modes, CPU or wall, each serialized by Gson as the ControllerConstants string in
 * its @SerializedName.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.controller.ControllerConstants;

public enum Time {

  @Expose
  @SerializedName(ControllerConstants.VAL_TIME_MODE_CPU)
  CPU,

  @Expose
  @SerializedName(ControllerConstants.VAL_TIME_MODE_WALL)
  WALL
}
