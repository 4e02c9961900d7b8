/*
 * Decides from heap usage samples whether the high-heap trigger fires. When a minimum time is set,
 * the threshold must hold for that long in uptime before the trigger fires. Only uptime is kept
 * between calls. isEventFinished judges the current sample alone.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;

public final class HeapMemoryUsageListenerImpl extends HeapMemoryUsageListener<ActionImpl> {
  private long myLastUptimeMs;
  private long myThresholdReachedUptimeMs;

  public boolean shouldTrigger(long uptimeMs, long memoryUsage, long maxMemoryUsage) {
    if (isTriggerCountExceeded()) {
      return false;
    }
    
    boolean result = false;
    // The first sample never fires; it only records uptime, even though the percent needs no
    // previous sample.
    if (myLastUptimeMs != 0) {
      // Integer percent, truncated: 949 of 1000 gives 94.
      final int percent = (int) (memoryUsage * 100 / maxMemoryUsage);
      if (percent >= myUsageThresholdPercent) {
        final long minimumTimeToActivate = myMinimumTimeToActivate.getMilliseconds();
        if (minimumTimeToActivate == 0) {
          result = true;
        } else {
          if (myThresholdReachedUptimeMs != 0) {
            if (uptimeMs - myThresholdReachedUptimeMs >= minimumTimeToActivate) {
              result = true;
            }
          } else {
            myThresholdReachedUptimeMs = uptimeMs;
          }
        }
      } else {
        // Dropping below the threshold restarts the minimum-time wait.
        myThresholdReachedUptimeMs = 0;
      }
    }
    myLastUptimeMs = uptimeMs;
    return result;
  }

  public boolean isEventFinished(long memoryUsage, long maxMemoryUsage) {
    int percent = (int) (memoryUsage * 100 / maxMemoryUsage);
    return percent < myUsageThresholdPercent;
  }

  public void onActionsCompleted() {
    super.onActionsCompleted();
    myLastUptimeMs = 0;
    myThresholdReachedUptimeMs = 0;
  }
}
