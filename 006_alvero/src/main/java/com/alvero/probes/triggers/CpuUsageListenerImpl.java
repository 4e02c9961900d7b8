/*
 * Decides from successive samples of uptime and CPU time whether the high-CPU trigger fires.
 * shouldTrigger compares each sample with the previous one, so its first call only stores a
 * baseline. isEventFinished keeps measuring from and updating that same baseline.
 * onActionsCompleted zeroes all state, so detection restarts from a fresh baseline.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;

public final class CpuUsageListenerImpl extends CpuUsageListener<ActionImpl> {
  private long myLastUptimeMs, myLastCpuTimeMs;
  /**
   * Uptime at which usage first reached the threshold; 0 means the threshold has not been reached.
   */
  private long myThresholdReachedUptimeMs;

  public boolean shouldTrigger(long uptimeMs, long cpuTimeMs, long cpuCount) {
    if (isTriggerCountExceeded()) {
      return false;
    }
    
    boolean result = false;
    if (myLastUptimeMs != 0) {
      // Percent is CPU time per core over elapsed uptime: 3000 ms of CPU over 1000 ms on 4 cores
      // gives 3000 / 4 / 1000 * 100 = 75.
      final int percent = (int) ((double) (cpuTimeMs - myLastCpuTimeMs) / cpuCount / (uptimeMs - myLastUptimeMs) * 100.);
      final long minimumTimeToActivate = myMinimumTimeToActivate.getMilliseconds();

      if (percent >= myUsageThresholdPercent) {
        if (minimumTimeToActivate == 0) {
          result = true;
        } else {
          if (myThresholdReachedUptimeMs != 0) {
            if (uptimeMs - myThresholdReachedUptimeMs >= minimumTimeToActivate) {
              result = true;
            }
          } else {
            // The first sample at or above the threshold only starts the clock, so it never fires
            // when a minimum time is set.
            myThresholdReachedUptimeMs = uptimeMs;
          }
        }
      } else {
        myThresholdReachedUptimeMs = 0;
      }
    }
    myLastUptimeMs = uptimeMs;
    myLastCpuTimeMs = cpuTimeMs;
    return result;
  }

  public boolean isEventFinished(long uptimeMs, long cpuTimeMs, long cpuCount) {
    final int percent = (int) ((double) (cpuTimeMs - myLastCpuTimeMs) / cpuCount / (uptimeMs - myLastUptimeMs) * 100.0);
    myLastUptimeMs = uptimeMs;
    myLastCpuTimeMs = cpuTimeMs;
    return percent < myUsageThresholdPercent;
  }

  public void onActionsCompleted() {
    super.onActionsCompleted();
    myLastUptimeMs = myLastCpuTimeMs = 0;
    myThresholdReachedUptimeMs = 0;
  }
}
