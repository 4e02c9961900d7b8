/*
 * Declares the PARAMS method-context macro with three options: the empty option for the short
 * form, TO_STRING and PERSISTENT_ID. ParamsMacroImpl compares its option string against these two
 * constants to choose its output mode.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class ParamsMacro extends MethodContextMacro {
  @NotNull
  static final String NAME = "PARAMS";

  static final @NotNull String OPTION_TO_STRING = "TO_STRING";
  static final @NotNull String OPTION_PERSISTENT_ID = "PERSISTENT_ID";

  public ParamsMacro() {
    super(NAME, "Method parameters",
      new MacroOption("", "Method parameters in short form: primitive values as string, others as 'class@identity_hashcode'"),
      new MacroOption(OPTION_TO_STRING, "Method parameters in verbose form: all values as String.valueOf()"),
      new MacroOption(OPTION_PERSISTENT_ID, "Method parameters as persistent object IDs")
    );
  }
}
