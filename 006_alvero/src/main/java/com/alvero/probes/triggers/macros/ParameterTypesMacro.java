/*
 * Declares the PARAM_TYPES method-context macro with its name and description but no options.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class ParameterTypesMacro extends MethodContextMacro {
  @NotNull
  static final String NAME = "PARAM_TYPES";

  public ParameterTypesMacro() {
    super(NAME, "List of method parameter types");
  }
}
