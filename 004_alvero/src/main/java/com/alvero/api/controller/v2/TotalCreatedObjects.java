package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("deprecation") // Serialization
public class TotalCreatedObjects{
  /**
   * Both counters are primitive longs, so a missing "count" or "size" key reads as 0.
   */
  @Expose
  @SerializedName("count")
  private long myCount;

  @Expose
  @SerializedName("size")
  private long mySize;

  /** @return total count of created objects */
  public long getCount() {
    return myCount;
  }

  /** @return total size of created objects */
  public long getSize() {
    return mySize;
  }
}
