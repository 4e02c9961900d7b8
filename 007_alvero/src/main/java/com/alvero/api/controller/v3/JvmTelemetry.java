/*
 * Receives "totalHeapSize" from Controller.getJvmTelemetry; if the field is missing, the primitive
 * stays 0.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JvmTelemetry {

  @Expose
  @SerializedName("totalHeapSize")
  private long myTotalHeapSize;

  public long getTotalHeapSize() {
    return myTotalHeapSize;
  }
}
