/*
 * Sets the agent's allocation profiling mode through AgentNatives when the trigger fires, and
 * reads no trigger argument and no configuration.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartAllocatedObjectCountingActionImpl extends StartAllocatedObjectCountingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Passes mode 4 with a fixed interval of 0. The other allocation start actions take the
    // interval from a field instead.
    AgentNatives.setAllocationProfilingMode(4, 0);
  }
}
