/*
 * Declares USED_HEAP_BY_GENERATION with three options. Here the empty option is described as KB,
 * not bytes as in the allocated-memory macros.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class ClrUsedHeapByGenerationMacro extends Macro {
  @NotNull static final String NAME = "USED_HEAP_BY_GENERATION";

  public ClrUsedHeapByGenerationMacro() {
    super(
      NAME,
      "Used CLR heap memory by generation",
      new MacroOption[]{
        new MacroOption("", "Used CLR heap memory by generation, in KB"),
        new MacroOption("MB", "Used CLR heap memory by generation, in MB"),
        new MacroOption("GB", "Used CLR heap memory by generation, in GB")
      }
    );
  }
}
