/*
 * Read-only description of one JFR config in the list returned by Controller.getJfrConfigs, with
 * name, label and description each taken from the JSON key of the same name.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.Nullable;

@SuppressWarnings("deprecation") // Serialization
public class JfrConfig {
  /**
   * Stays null when the key is absent; this value is what JfrSettings.setConfigName expects.
   */
  @Expose
  @SerializedName("name")
  private @Nullable String myName;

  @Expose
  @SerializedName("label")
  private @Nullable String myLabel;

  @Expose
  @SerializedName("description")
  private @Nullable String myDescription;

  @SuppressWarnings("unused")
  public @Nullable String getName() {
    return myName;
  }

  @SuppressWarnings("unused")
  public @Nullable String getLabel() {
    return myLabel;
  }

  @SuppressWarnings("unused")
  public @Nullable String getDescription() {
    return myDescription;
  }
}
