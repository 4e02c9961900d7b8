/*
 * Two counters read from JSON: the count and size of created objects. There are no setters, so
 * both stay 0 unless the JSON supplies them.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.controller.ControllerConstants;

@SuppressWarnings({"UnusedDeclaration", "FieldMayBeFinal"})
public class TotalCreatedObjects {

  @Expose
  @SerializedName(ControllerConstants.PROP_TOTAL_CREATED_COUNT)
  private long myCount;

  @Expose
  @SerializedName(ControllerConstants.PROP_TOTAL_CREATED_SIZE)
  private long mySize;

  public long getCount() {
    return myCount;
  }

  public long getSize() {
    return mySize;
  }
}
