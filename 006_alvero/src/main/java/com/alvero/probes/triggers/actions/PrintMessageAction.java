/*
 * Configuration of an action that prints a message, possibly with macros, to a chosen output.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelMessage;

public class PrintMessageAction extends Action {

  @UiLabelMessage
  @UiLabel("Message text")
  @NotNull
  public String myMessage = "";

  /**
   * An empty value also means stdout, as PrintMessageActionImpl shows.
   */
  @UiLabel("Output file path, or one of 'stdout', 'stderr', 'messages', 'agentlog'")
  @NotNull
  public String myOutput = "stdout";

  /**
   * Leaves both fields at their defaults: an empty message and stdout.
   */
  public PrintMessageAction() {
  }

  /**
   * Sets only the message; the output stays stdout.
   */
  public PrintMessageAction(@NotNull String message) {
    myMessage = message;
  }
}
