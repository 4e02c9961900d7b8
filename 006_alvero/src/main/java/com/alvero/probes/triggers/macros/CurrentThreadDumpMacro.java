/*
 * Declares CURRENT_THREAD_DUMP through the two-argument MethodContextMacro constructor. Its
 * description lists thread name, ID, state and stack trace.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class CurrentThreadDumpMacro extends MethodContextMacro {
  @NotNull static final String NAME = "CURRENT_THREAD_DUMP";

  public CurrentThreadDumpMacro() {
    super(
      NAME,
      "Dump current thread (name, ID, state, stack trace)"
    );
  }
}
