/*
 * Switches the agent's CPU profiling mode through AgentNatives when the trigger fires, and reads
 * no trigger argument.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartCallCountingActionImpl extends StartCallCountingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Passes mode 5 with both flags false. The other CPU actions here use modes 0, 1 and 4 through
    // the same call.
    AgentNatives.setCpuProfilingMode(5, false, false);
  }
}
