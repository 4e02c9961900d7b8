/*
 * Declares the USED_HEAP macro, whose options choose the output unit: bytes (empty), KB, MB, GB or
 * percent.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Used heap memory
 */
public final class UsedHeapMacro extends Macro {
  @NotNull
  static final String NAME = "USED_HEAP";

  public UsedHeapMacro() {
    super(
        NAME,
        "Used heap memory",
        new MacroOption[] {
            new MacroOption("", "Used heap memory in bytes"),
            new MacroOption("KB", "Used heap memory in KB"),
            new MacroOption("MB", "Used heap memory in MB"),
            new MacroOption("GB", "Used heap memory in GB"),
            new MacroOption("%", "Used heap memory in %")
        }
    );
  }
}
