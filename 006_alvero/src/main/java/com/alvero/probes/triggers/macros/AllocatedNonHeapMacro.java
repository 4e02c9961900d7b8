/*
 * Declares the ALLOCATED_NON_HEAP macro with five unit options: the empty option for bytes, then
 * KB, MB, GB and %.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class AllocatedNonHeapMacro extends Macro {
  /**
   * Package-private, unlike the heap macro's public name.
   */
  @NotNull static final String NAME = "ALLOCATED_NON_HEAP";

  public AllocatedNonHeapMacro() {
    super(
      NAME,
      "Allocated non-heap memory",
      new MacroOption[]{
        new MacroOption("", "Allocated non-heap memory in bytes"),
        new MacroOption("KB", "Allocated non-heap memory in KB"),
        new MacroOption("MB", "Allocated non-heap memory in MB"),
        new MacroOption("GB", "Allocated non-heap memory in GB"),
        new MacroOption("%", "Allocated non-heap memory in %")
      }
    );
  }
}
