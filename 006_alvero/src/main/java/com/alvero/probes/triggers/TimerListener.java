/*
 * Timer trigger settings: a delay, labelled "Delay", that defaults to one hour.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;

@UiLabel("Timer")
public class TimerListener<ActionType> extends TriggerListener<ActionType> {
  @UiLabel("Delay")
  public @NotNull @org.jetbrains.annotations.NotNull Duration myDelay = new Duration(1, Duration.Unit.HOURS);
}
