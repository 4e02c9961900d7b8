/*
 * Holds settings for a high non-heap memory trigger: a percent threshold, default 90, and a
 * minimum active time, default zero.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;

@UiLabel("High Non-Heap Memory Usage")
public class NonHeapMemoryUsageListener<ActionType> extends TriggerListener<ActionType> {
  @UiLabel("Non-heap usage threshold (percents)") public int myUsageThresholdPercent = 90;
  @UiLabel("Minimum time to activate") @NotNull public Duration myMinimumTimeToActivate = Duration.ZERO;
}
