/*
 * Configuration of an action that posts a message, possibly with macros, under the title "Alarm".
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelMessage;

public class AlarmAction extends Action {

  /**
   * Starts empty; AlarmActionImpl expands it with MacroProcessor.
   */
  @UiLabel("Message")
  @UiLabelMessage
  @NotNull
  public String myMessage = "";
}
