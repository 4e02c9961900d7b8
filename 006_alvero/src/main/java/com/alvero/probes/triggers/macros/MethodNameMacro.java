package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Expands to short method name of a method on which breakpoint is set.
 */
public final class MethodNameMacro extends MethodContextMacro {

  /**
   * Macro name used in templates, as in "${METHOD}".
   */
  @SuppressWarnings("unused")
  @NotNull
  static final String NAME = "METHOD";

  public MethodNameMacro() {
    super(NAME, "Method name");
  }

}
