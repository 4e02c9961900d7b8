package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Declares LOADED_CLASS_COUNT, a macro that takes no options.
 */
final class LoadedClassCountMacro extends Macro {
  @NotNull static final String NAME = "LOADED_CLASS_COUNT";

  public LoadedClassCountMacro() {
    super(
      NAME,
      "Number of currently loaded classes"
    );
  }
}
