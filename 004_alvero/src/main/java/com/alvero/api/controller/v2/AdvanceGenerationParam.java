/*
 * Wraps an optional generation description for Gson, which maps the single final field to the JSON
 * key description; null is allowed.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.Nullable;

public class AdvanceGenerationParam {
  /** Generation description, may be null. */
  @Expose @SerializedName("description") @Nullable private final String myDescription;

  public AdvanceGenerationParam(@Nullable String description) {
    myDescription = description;
  }
}
