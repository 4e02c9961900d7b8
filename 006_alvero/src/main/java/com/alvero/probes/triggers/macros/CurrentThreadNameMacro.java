/*
 * Declares CURRENT_THREAD_NAME, described as the current thread name, through the two-argument
 * MethodContextMacro constructor.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class CurrentThreadNameMacro extends MethodContextMacro {
  @NotNull static final String NAME = "CURRENT_THREAD_NAME";

  public CurrentThreadNameMacro() {
    super(
      NAME,
      "Current thread name"
    );
  }
}
