/*
 * Declares the THREAD_COUNT macro as a plain macro with no options.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class ThreadCountMacro extends Macro {
  @NotNull
  static final String NAME = "THREAD_COUNT";

  public ThreadCountMacro() {
    super(NAME, "Number of live threads");
  }
}
