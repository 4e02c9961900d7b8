/*
 * Declares the RETURN_VALUE method-context macro with three options: empty for the short form,
 * TO_STRING for the verbose form and PERSISTENT_ID. ReturnValueMacroImpl matches the same
 * constants to pick its mode.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class ReturnValueMacro extends MethodContextMacro {
  @NotNull
  static final String NAME = "RETURN_VALUE";

  static final @NotNull String OPTION_TO_STRING = "TO_STRING";
  static final @NotNull String OPTION_PERSISTENT_ID = "PERSISTENT_ID";

  public ReturnValueMacro() {
    super(NAME, "Returned value",
      new MacroOption("", "Returned value in short form: as string if of primitive type, otherwise as 'class@identity_hashcode'"),
      new MacroOption(OPTION_TO_STRING, "Returned value in verbose form: always as String.valueOf()"),
      new MacroOption(OPTION_PERSISTENT_ID, "Returned value as persistent object ID")
    );
  }
}
