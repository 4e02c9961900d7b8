/*
 * Declares the SIGNATURE method-context macro with its name and description but no options.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class MethodSignatureMacro extends MethodContextMacro {
  @NotNull
  static final String NAME = "SIGNATURE";

  public MethodSignatureMacro() {
    super(NAME, "Method signature in JVM format");
  }
}
