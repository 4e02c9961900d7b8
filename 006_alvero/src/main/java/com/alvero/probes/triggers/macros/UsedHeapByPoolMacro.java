/*
 * Declares the USED_HEAP_BY_POOL macro with unit options for bytes (empty), KB, MB and GB; unlike
 * USED_HEAP it has no percent option.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Used heap memory for all pools
 */
public final class UsedHeapByPoolMacro extends Macro {
  @NotNull
  static final String NAME = "USED_HEAP_BY_POOL";

  public UsedHeapByPoolMacro() {
    super(
        NAME,
        "Used heap memory by pool",
        new MacroOption[] {
            new MacroOption("", "Used heap memory by pool in bytes"),
            new MacroOption("KB", "Used heap memory by pool, in KB"),
            new MacroOption("MB", "Used heap memory by pool, in MB"),
            new MacroOption("GB", "Used heap memory by pool, in GB")
        }
    );
  }
}
