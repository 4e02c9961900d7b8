/*
 * Wraps the optional description sent with the advanceGeneration request under the JSON key
 * "description"; a null description is allowed.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.Nullable;

class AdvanceGenerationOptions {
  @Expose
  @SerializedName("description")
  @Nullable
  private final String myDescription;

  public AdvanceGenerationOptions(@Nullable String description) {
    myDescription = description;
  }
}
