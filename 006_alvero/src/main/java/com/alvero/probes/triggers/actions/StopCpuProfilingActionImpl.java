/*
 * Sets the agent's CPU profiling mode to 0 when the trigger fires, without reading any trigger
 * argument.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StopCpuProfilingActionImpl extends StopCpuProfilingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // This is the only CPU action here that passes mode 0. None of these classes has a separate
    // stop action for each CPU mode.
    AgentNatives.setCpuProfilingMode(0, true, false);
  }
}
