/*
 * Declares the ALLOCATED_HEAP macro with five unit options: the empty option for bytes, then KB,
 * MB, GB and %.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class AllocatedHeapMacro extends Macro {
  /**
   * This name is public, while most other macro names are package-private.
   */
  @NotNull public static final String NAME = "ALLOCATED_HEAP";

  public AllocatedHeapMacro() {
    super(
      NAME,
      "Allocated heap memory",
      new MacroOption[]{
        new MacroOption("", "Allocated heap memory in bytes"),
        new MacroOption("KB", "Allocated heap memory in KB"),
        new MacroOption("MB", "Allocated heap memory in MB"),
        new MacroOption("GB", "Allocated heap memory in GB"),
        new MacroOption("%", "Allocated heap memory in %")
      }
    );
  }
}
