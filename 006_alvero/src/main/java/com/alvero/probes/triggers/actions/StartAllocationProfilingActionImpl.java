/*
 * Starts allocation profiling in the agent with the configured interval, and ignores all trigger
 * arguments.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartAllocationProfilingActionImpl extends StartAllocationProfilingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Passes mode 1 plus myInterval as is. The same call takes mode 3 in the heap-sampling variant
    // and mode 0 in the stop action.
    AgentNatives.setAllocationProfilingMode(1, myInterval);
  }
}
