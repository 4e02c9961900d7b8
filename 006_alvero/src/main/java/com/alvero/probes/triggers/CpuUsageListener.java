/*
 * Settings for a high-CPU trigger: a usage threshold of 80 percent by default, held for at least
 * five seconds.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;

@UiLabel("High CPU Usage")
public class CpuUsageListener<ActionType> extends TriggerListener<ActionType> {
  @UiLabel("CPU usage threshold (percents)")
  public int myUsageThresholdPercent = 80;

  @UiLabel("Minimum time to activate")
  @NotNull
  public Duration myMinimumTimeToActivate = new Duration(5);
}
