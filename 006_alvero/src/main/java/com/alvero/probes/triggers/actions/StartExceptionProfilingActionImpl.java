/*
 * Starts exception profiling through a dedicated AgentNatives call that takes no arguments, so the
 * action has no configuration.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartExceptionProfilingActionImpl extends StartExceptionProfilingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Uses its own native entry rather than a mode setter. StopExceptionProfilingActionImpl makes
    // the matching stop call.
    AgentNatives.startExceptionProfiling();
  }
}
