/*
 * Holds the optional thread profiling mode, written and read as JSON under the key
 * ControllerConstants.PROP_THREAD_MODE.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.controller.ControllerConstants;

@SuppressWarnings({"UnusedDeclaration", "FieldMayBeFinal", "WeakerAccess"})
public class ThreadProfilingOptions {

  // Null until a mode is set or parsed.
  @Expose
  @SerializedName(ControllerConstants.PROP_THREAD_MODE)
  @Nullable
  private ThreadProfilingMode myMode;

  @Nullable
  public ThreadProfilingMode getMode() {
    return myMode;
  }

  @NotNull
  public ThreadProfilingOptions setMode(@Nullable ThreadProfilingMode mode) {
    myMode = mode;
    return this;
  }
}
