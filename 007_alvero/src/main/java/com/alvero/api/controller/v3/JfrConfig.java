/*
 * Describes one JFR configuration from the list returned by Controller.getJfrConfigs, read by Gson
 * from "name", "label" and "description". There are no setters, and a field stays null when the
 * reply omits it.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.Nullable;

public class JfrConfig {
  @Expose
  @SerializedName("name")
  @Nullable
  private String myName;

  @Expose
  @SerializedName("label")
  @Nullable
  private String myLabel;

  @Expose
  @SerializedName("description")
  @Nullable
  private String myDescription;

  @Nullable
  public String getName() {
    return myName;
  }

  @Nullable
  public String getLabel() {
    return myLabel;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }
}
