/*
 * Configuration for a sleep trigger action: one non-null Duration, initialised from 30L and shown
 * with a UI label.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.UiLabel;

public class SleepAction extends Action {
  @NotNull
  @UiLabel("Time to sleep")
  public Duration myDuration = new Duration(30L);
}
