/*
 * Declares the EXCEPTION method-context macro with two options: empty for the message plus full
 * stack trace, and MESSAGE for the message only.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public final class ThrownExceptionMacro extends MethodContextMacro {
  @NotNull
  static final String NAME = "EXCEPTION";

  static final @NotNull String MESSAGE = "MESSAGE";

  public ThrownExceptionMacro() {
    super(NAME, "Thrown exception",
      new MacroOption("", "Thrown exception's message and full stack trace"),
      new MacroOption(MESSAGE, "Thrown exception's message")
    );
  }
}
