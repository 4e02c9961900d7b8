/*
 * Configuration of an action that passes a description to AgentNatives.advanceGeneration.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.UiLabel;

public class AdvanceGenerationAction extends Action {

  /**
   * The default text is used when the user gives no description.
   */
  @UiLabel("Generation description (optional)")
  @NotNull
  public String myDescription = "Marked by trigger";
}
