/*
 * Decides from periodic memory samples when the non-heap trigger fires and when the event ends.
 * Timing state is kept in two fields that onActionsCompleted clears.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;

public final class NonHeapMemoryUsageListenerImpl extends NonHeapMemoryUsageListener<ActionImpl> {
  /**
   * 0 means no sample has been seen yet, so the first call after a reset only records its time and
   * returns false.
   */
  private long myLastUptimeMs;
  private long myThresholdReachedUptimeMs;

  /**
   * With threshold 90 and a 5000 ms minimum: a sample at 2000 ms reading 95% stores 2000 and
   * returns false; one at 7000 ms still over 90% gives 5000 ≥ 5000 and returns true; a dip below
   * the threshold in between clears the start time.
   */
  public boolean shouldTrigger(final long currentUptimeMs, final long currentMemoryUsage, final long maxMemoryUsage) {
    if (isTriggerCountExceeded()) {
      return false;
    }

    boolean result = false;

    if (myLastUptimeMs != 0) {
      // Integer division truncates, so 899 of 1000 counts as 89 percent.
      final int usagePercent = (int)(currentMemoryUsage * 100 / maxMemoryUsage);

      if (usagePercent >= myUsageThresholdPercent) {
        final long minimumTimeToActivateMs = myMinimumTimeToActivate.getMilliseconds();

        if (minimumTimeToActivateMs == 0) {
          result = true;
        } else if (myThresholdReachedUptimeMs != 0) {
          if (currentUptimeMs - myThresholdReachedUptimeMs >= minimumTimeToActivateMs) {
            result = true;
          }
        } else {
          myThresholdReachedUptimeMs = currentUptimeMs;
        }
      } else {
        myThresholdReachedUptimeMs = 0;
      }
    }

    myLastUptimeMs = currentUptimeMs;
    return result;
  }

  /**
   * Uses the same truncated percentage, so the event ends once usage falls below the threshold.
   */
  public boolean isEventFinished(final long currentMemoryUsage, final long maxMemoryUsage) {
    final int usagePercent = (int)(currentMemoryUsage * 100 / maxMemoryUsage);
    return usagePercent < myUsageThresholdPercent;
  }

  @Override
  public void onActionsCompleted() {
    super.onActionsCompleted();
    // Clearing both fields makes the next trigger wait for a fresh first sample and a full minimum
    // active time again.
    myLastUptimeMs = 0;
    myThresholdReachedUptimeMs = 0;
  }
}
