/*
 * Declares the THREAD_DUMP macro as a plain macro with no options.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class ThreadDumpMacro extends Macro {
  @NotNull
  static final String NAME = "THREAD_DUMP";

  public ThreadDumpMacro() {
    super(NAME, "Dump all running threads (name, ID, state, stack trace)");
  }
}
