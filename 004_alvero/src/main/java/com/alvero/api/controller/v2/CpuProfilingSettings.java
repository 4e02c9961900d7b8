/*
 * Holds one optional settings string that Controller sends as the parameter of startSampling,
 * startTracing and both async sampling requests; setSettings returns this so calls can be chained.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

/**
 * CPU profiling settings.
 */
@SuppressWarnings("deprecation") // Serialization
public class CpuProfilingSettings {
  @Expose
  @SerializedName("settings")
  private @Nullable String mySettings;

  public @Nullable String getSettings() {
    return mySettings;
  }

  /**
   * Profiling settings string.
   */
  public @NotNull CpuProfilingSettings setSettings(@Nullable String settings) {
    mySettings = settings;
    return this;
  }
}
