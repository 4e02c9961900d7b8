/*
 * Sets the agent's CPU profiling mode when the trigger fires, and ignores the trigger's method,
 * result and exception arguments.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartAsyncSamplingPeriodicActionImpl extends StartAsyncSamplingPeriodicAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Uses the same mode 1 and second flag as StartAsyncSamplingCpuActionImpl, but sets the first
    // flag to true instead of false.
    AgentNatives.setCpuProfilingMode(1, true, true);
  }
}
