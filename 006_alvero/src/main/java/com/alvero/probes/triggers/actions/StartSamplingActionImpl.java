/*
 * Sets the agent's CPU profiling mode when the trigger fires, and ignores all trigger arguments.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartSamplingActionImpl extends StartSamplingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Passes mode 1 with both flags false, the plain form of the mode-1 call that the two async
    // sampling actions also use.
    AgentNatives.setCpuProfilingMode(1, false, false);
  }
}
