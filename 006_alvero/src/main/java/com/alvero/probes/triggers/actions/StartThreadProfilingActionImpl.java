/*
 * Starts thread profiling through one argument-free AgentNatives call, and ignores all trigger
 * arguments.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

final public class StartThreadProfilingActionImpl extends StartThreadProfilingAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // The matching stop call lives in StopThreadProfilingActionImpl, and this class holds no state
    // of its own.
    AgentNatives.startThreadProfiling();
  }
}
