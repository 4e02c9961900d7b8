package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Declares GC_TIME, a macro that takes no options.
 */
final class GcTimeMacro extends Macro {
  @NotNull static final String NAME = "GC_TIME";

  public GcTimeMacro() {
    super(
      NAME,
      "Time spent in garbage collection"
    );
  }
}
