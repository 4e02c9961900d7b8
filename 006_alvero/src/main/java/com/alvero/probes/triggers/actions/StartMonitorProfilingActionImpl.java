/*
 * Starts monitor profiling through a dedicated AgentNatives call that takes no arguments, so no
 * configuration is kept.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartMonitorProfilingActionImpl extends StartMonitorProfilingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Paired with StopMonitorProfilingActionImpl, which calls AgentNatives.stopMonitorProfiling().
    // None of the trigger's arguments reach the agent.
    AgentNatives.startMonitorProfiling();
  }
}
