/*
 * Declares USED_HEAP with the name given inline rather than as a NAME constant. Its options are
 * empty for KB, MB and GB.
 */
package com.alvero.probes.triggers.macros;

final class ClrUsedHeapMacro extends Macro {
  public ClrUsedHeapMacro() {
    super(
      "USED_HEAP",
      "Used CLR heap memory",
      new MacroOption[]{
        new MacroOption("", "Used CLR heap memory in KB"),
        new MacroOption("MB", "Used CLR heap memory in MB"),
        new MacroOption("GB", "Used CLR heap memory in GB")
      }
    );
  }
}
