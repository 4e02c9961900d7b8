package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

/**
 * Macro is defined in break point during method invocation.
 * For instance, method name, return value etc.
 */
public class MethodContextMacro extends Macro {

  public MethodContextMacro(@NotNull String name,  @NotNull String description,
                            @NotNull MacroOption... options) {
    super(name, description, options);
  }

  public MethodContextMacro(@NotNull String name, @NotNull String description) {
    super(name, description);
  }
}
