/*
 * Holds settings for a high process memory trigger: a threshold in megabytes, default 100, and a
 * minimum active time, default zero.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;

@UiLabel("High Process Memory Usage")
public class ProcessMemoryUsageListener<ActionType> extends TriggerListener<ActionType> {
  @UiLabel("Process memory usage threshold (Megabytes)") public int myUsageThresholdMB = 100;
  @UiLabel("Minimum time to activate") @NotNull public Duration myMinimumTimeToActivate = Duration.ZERO;
}
