/*
 * Parameter for Controller.startThreadProfiling holding one optional ThreadProfilingMode, which is
 * left null until set; setMode returns this so calls can be chained.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

/**
 * Thread profiling settings.
 */
public class ThreadProfilingSettings {
  @Expose
  @SerializedName("mode")
  private @Nullable ThreadProfilingMode myMode;

  public @Nullable ThreadProfilingMode getMode() {
    return myMode;
  }

  /**
   * Sets the thread profiling mode.
   */
  public @NotNull ThreadProfilingSettings setMode(@Nullable ThreadProfilingMode mode) {
    myMode = mode;
    return this;
  }
}
