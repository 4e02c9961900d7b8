/*
 * Lists the snapshot kinds that CaptureSnapshotOptions.setType accepts, each serialized to JSON as
 * the string in its SerializedName.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum SnapshotType {

  @Expose
  @SerializedName("performance")
  PERFORMANCE,

  @Expose
  @SerializedName("memory")
  MEMORY,

  @Expose
  @SerializedName("hprof")
  HPROF,

  @Expose
  @SerializedName("jfr")
  JFR
}
