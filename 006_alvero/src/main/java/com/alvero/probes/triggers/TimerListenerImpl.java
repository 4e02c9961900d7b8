/*
 * Timer trigger that fires once uptime reaches a deadline, then rearms a full delay after its
 * actions finish, until the trigger limit is reached.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;
import com.alvero.runtime.AgentNatives;

public final class TimerListenerImpl extends TimerListener<ActionImpl> {
  private long myUptimeToTriggerMs;

  public boolean shouldTrigger(long currentUptimeMs) {
    if (isTriggerCountExceeded())
      return false;

    boolean shouldTrigger;
    // Zero marks an unarmed timer, so the first call sets the deadline and returns false. Example:
    // uptime 5000 ms and a one-hour delay give 3605000.
    if (myUptimeToTriggerMs != 0) {
      shouldTrigger = currentUptimeMs >= myUptimeToTriggerMs;
    } else {
      myUptimeToTriggerMs = currentUptimeMs + myDelay.getMilliseconds();
      shouldTrigger = false;
    }
    return shouldTrigger;
  }

  @Override
  public void onActionsCompleted() {
    super.onActionsCompleted();
    // Counts the next deadline from completion, not from the previous deadline.
    myUptimeToTriggerMs = AgentNatives.getUptimeMs() + myDelay.getMilliseconds();
  }
}
