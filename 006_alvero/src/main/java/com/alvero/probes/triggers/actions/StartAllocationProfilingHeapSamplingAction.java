/*
 * Holds one int interval, which StartAllocationProfilingHeapSamplingActionImpl passes to the agent
 * as is.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.UiLabel;

public class StartAllocationProfilingHeapSamplingAction extends Action {
  @UiLabel("Interval in bytes (0 for default)")
  public int myInterval = 0;
}
