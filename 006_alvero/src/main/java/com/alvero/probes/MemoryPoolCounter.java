/*
 * Keeps the latest used, committed, init and max figures of one memory pool and hands them to the
 * agent on request. update only stores them and setValueAndResetMinMax only reads them, so each
 * push sends what the most recent update left, or zeros before the first update.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.runtime.AgentNatives;

public final class MemoryPoolCounter extends Counter {
  private final boolean myHeap;
  @NotNull private final String myPoolName;

  private long myUsed;
  private long myCommitted;
  private long myInit;
  private long myMax;

  public MemoryPoolCounter(@NotNull final String poolName,
                           @NotNull final String countsTabName,
                           final boolean heap,
                           @NotNull final String ... tags) {
    // Names under the tab are "Memory", then "Heap" or "Non-Heap" chosen by the flag, then the
    // pool name.
    super(countsTabName, "Memory", heap ? "Heap" : "Non-Heap", poolName);
    myPoolName = poolName;
    myHeap = heap;
    addTags(tags);
  }

  @Override
  public void setValueAndResetMinMax(final int definitionID) {
    AgentNatives.setMemoryPoolCounterValue(definitionID, myUsed, myCommitted, myInit, myMax);
  }

  public void update(final long used, final long committed, final long init, final long max) {
    myUsed = used;
    myCommitted = committed;
    myInit = init;
    myMax = max;
  }

  public boolean isHeap() {
    return myHeap;
  }

  @NotNull
  public String getPoolName() {
    return myPoolName;
  }
}
