/*
 * Settings for a high-heap trigger: the usage threshold is 90 percent by default, and no minimum
 * duration is required by default.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;

@UiLabel("High Heap Memory Usage")
public class HeapMemoryUsageListener<ActionType> extends TriggerListener<ActionType> {
  @UiLabel("Heap usage threshold (percents)")
  public int myUsageThresholdPercent = 90;

  @UiLabel("Minimum time to activate")
  @NotNull
  public Duration myMinimumTimeToActivate = Duration.ZERO;
}
