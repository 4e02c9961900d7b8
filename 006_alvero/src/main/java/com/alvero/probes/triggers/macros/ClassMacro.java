/*
 * Declares the CLASS macro through the two-argument MethodContextMacro constructor.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class ClassMacro extends MethodContextMacro {
  @NotNull public static final String NAME = "CLASS";

  public ClassMacro() {
    super(
      NAME,
      "Class name"
    );
  }
}
