/*
 * Declares the USED_NON_HEAP macro, whose options choose the output unit: bytes (empty), KB, MB,
 * GB or percent.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class UsedNonHeapMacro extends Macro {
  @NotNull
  static final String NAME = "USED_NON_HEAP";

  public UsedNonHeapMacro() {
    super(
        NAME,
        "Used non-heap memory",
        new MacroOption[] {
            new MacroOption("", "Used non-heap memory in bytes"),
            new MacroOption("KB", "Used non-heap memory in KB"),
            new MacroOption("MB", "Used non-heap memory in MB"),
            new MacroOption("GB", "Used non-heap memory in GB"),
            new MacroOption("%", "Used non-heap memory in %")
        }
    );
  }
}
