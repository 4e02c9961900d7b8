/*
 * Ends agent telemetry through a single native call when a trigger fires.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

/**
 * Stops telemetry in the agent; it ignores all trigger arguments.
 */
final public class StopTelemetryActionImpl extends StopTelemetryAction implements ActionImpl {
  /**
   * Reports that no method parameters need to be supplied to this action.
   */
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  /**
   * Counterpart of StartTelemetryActionImpl, which calls AgentNatives.startTelemetry(). This class
   * keeps no state between the two calls.
   */
  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    AgentNatives.stopTelemetry();
  }
}
