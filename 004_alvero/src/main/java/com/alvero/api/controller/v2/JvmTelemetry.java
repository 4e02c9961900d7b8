/*
 * Result of Controller.getJvmTelemetry, holding the total heap size from the "totalHeapSize" JSON
 * key, which stays 0 when that key is absent.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("deprecation") // Serialization
public class JvmTelemetry {
  @Expose
  @SerializedName("totalHeapSize")
  private long myTotalHeapSize;

  /**
   * @return total heap size
   */
  public long getTotalHeapSize() {
    return myTotalHeapSize;
  }
}
