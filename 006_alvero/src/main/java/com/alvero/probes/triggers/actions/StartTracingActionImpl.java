/*
 * Sets the agent's CPU profiling mode when the trigger fires, and reads no trigger argument.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartTracingActionImpl extends StartTracingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Passes mode 4 with flags true, false. StopCpuProfilingActionImpl passes the same flag pair
    // with mode 0.
    AgentNatives.setCpuProfilingMode(4, true, false);
  }
}
