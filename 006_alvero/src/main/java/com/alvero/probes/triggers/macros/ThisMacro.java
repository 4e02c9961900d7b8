/*
 * Declares the THIS method-context macro with options for the short class@identity form, the
 * verbose form and the persistent ID; ThisMacroImpl tests its option string against these
 * constants.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class ThisMacro extends MethodContextMacro {
  @NotNull
  static final String NAME = "THIS";

  static final @NotNull String OPTION_TO_STRING = "TO_STRING";
  static final @NotNull String OPTION_PERSISTENT_ID = "PERSISTENT_ID";

  public ThisMacro() {
    super(NAME, "Object whose method is called",
      new MacroOption("", "Object in short form: as class@identity_hashcode"),
      new MacroOption(OPTION_TO_STRING, "Object in verbose form: as String.valueOf()"),
      new MacroOption(OPTION_PERSISTENT_ID, "Persistent object ID")
    );
  }
}
