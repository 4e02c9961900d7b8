/*
 * Configuration for a wait trigger action: one non-null Duration maximum wait, initialised from
 * 30L.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.UiLabel;

public class WaitForEventToFinishAction extends Action {
  @NotNull
  @UiLabel("Maximum time to wait for the event to finish (-1 for infinite)")
  public Duration myMaxTimeToWait = new Duration(30L);
}
