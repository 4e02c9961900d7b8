/*
 * Parameter object for Controller.startJfr, also read back through Status.getJfrSettings, with an
 * optional config name and an optional maximum size; both setters return this so calls can be
 * chained.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

/**
 * JFR profiling settings.
 */
@SuppressWarnings("deprecation") // Serialization
public class JfrSettings {
  @Expose
  @SerializedName("configName")
  private @Nullable String myConfigName;

  /**
   * A boxed Long so the size can stay null when unset, whereas a primitive long would default to
   * 0.
   */
  @Expose
  @SerializedName("maxSize")
  private @Nullable Long myMaxSize;

  public @Nullable String getConfigName() {
    return myConfigName;
  }

  /**
   * JFR config name, see {@link Controller#getJfrConfigs()}.
   */
  public @NotNull JfrSettings setConfigName(@Nullable String configName) {
    myConfigName = configName;
    return this;
  }

  /**
   * @return maximum size
   */
  public @Nullable Long getMaxSize() {
    return myMaxSize;
  }

  /**
   * Sets the maximum size.
   */
  public @NotNull JfrSettings setMaxSize(@Nullable Long maxSize) {
    myMaxSize = maxSize;
    return this;
  }
}
