/*
 * Declares the PROCESS_MEMORY macro as a plain macro with no options.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class ProcessMemoryMacro extends Macro {
  @NotNull
  static final String NAME = "PROCESS_MEMORY";

  public ProcessMemoryMacro() {
    super(NAME, "Used process memory in MB");
  }
}
