/*
 * Declares the USED_NON_HEAP_BY_POOL macro with unit options for bytes (empty), KB, MB and GB;
 * unlike USED_NON_HEAP it has no percent option.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Used non-heap memory for all pools
 */
public final class UsedNonHeapByPoolMacro extends Macro {
  @NotNull
  static final String NAME = "USED_NON_HEAP_BY_POOL";

  public UsedNonHeapByPoolMacro() {
    super(
        NAME,
        "Used non-heap memory by pool",
        new MacroOption[] {
            new MacroOption("", "Used non-heap memory by pool in bytes"),
            new MacroOption("KB", "Used non-heap memory by pool, in KB"),
            new MacroOption("MB", "Used non-heap memory by pool, in MB"),
            new MacroOption("GB", "Used non-heap memory by pool, in GB")
        }
    );
  }
}
