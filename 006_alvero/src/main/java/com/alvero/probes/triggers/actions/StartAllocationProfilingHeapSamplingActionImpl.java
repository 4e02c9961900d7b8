/*
 * Sets the agent's allocation profiling mode to 3 with the configured interval when the trigger
 * fires, and ignores all trigger arguments.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartAllocationProfilingHeapSamplingActionImpl extends StartAllocationProfilingHeapSamplingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Differs from StartAllocationProfilingActionImpl only in the mode value, 3 instead of 1. Both
    // forward myInterval unchanged.
    AgentNatives.setAllocationProfilingMode(3, myInterval);
  }
}
