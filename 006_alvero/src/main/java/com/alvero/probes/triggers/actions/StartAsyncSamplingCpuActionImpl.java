/*
 * Sets the agent's CPU profiling mode when the trigger fires, without reading any trigger
 * argument.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartAsyncSamplingCpuActionImpl extends StartAsyncSamplingCpuAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Passes mode 1 with flags false, true. The periodic variant passes true, true and plain
    // sampling passes false, false, so only these booleans tell the three apart.
    AgentNatives.setCpuProfilingMode(1, false, true);
  }
}
