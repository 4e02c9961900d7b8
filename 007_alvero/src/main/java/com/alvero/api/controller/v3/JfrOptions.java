/*
 * Holds the configuration name and optional maximum size sent with Controller.startJfr as
 * "configName" and "maxSize". Both may be null, and the setters return this for chaining.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public class JfrOptions {

  @Expose
  @SerializedName("configName")
  @Nullable
  private String myConfigName;

  /**
   * Boxed Long so a size that was never set stays null instead of 0.
   */
  @Expose
  @SerializedName("maxSize")
  @Nullable
  private Long myMaxSize;

  @Nullable
  public String getConfigName() {
    return myConfigName;
  }

  @NotNull
  public JfrOptions setConfigName(@Nullable String configName) {
    myConfigName = configName;
    return this;
  }

  @Nullable
  public Long getMaxSize() {
    return myMaxSize;
  }

  @NotNull
  public JfrOptions setMaxSize(@Nullable Long maxSize) {
    myMaxSize = maxSize;
    return this;
  }
}
