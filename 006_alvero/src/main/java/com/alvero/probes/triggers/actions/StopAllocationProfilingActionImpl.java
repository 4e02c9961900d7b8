/*
 * Sets the agent's allocation profiling mode to 0 when the trigger fires, and ignores every
 * trigger argument.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StopAllocationProfilingActionImpl extends StopAllocationProfilingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Passes mode 0 with interval 0. The start actions pass modes 1, 3 and 4 through this same
    // call.
    AgentNatives.setAllocationProfilingMode(0, 0);
  }
}
