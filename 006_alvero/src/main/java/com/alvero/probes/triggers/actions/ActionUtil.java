/*
 * Runs one action for a triggered call and keeps any failure away from the caller. Every Throwable
 * the action throws goes to the agent log file and is not rethrown.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

public final class ActionUtil {

  public static void performSafe(@NotNull ActionImpl action,
                                 @Nullable Object triggeredObject,
                                 @Nullable Class<?> triggeredClass,
                                 @Nullable String triggeredMethodName,
                                 @Nullable String triggeredMethodSig,
                                 @Nullable String triggeredParamTypes,
                                 @Nullable Object[] triggeredParamValues,
                                 @Nullable Object triggeredReturnValue,
                                 @Nullable Throwable triggeredThrowable) {
    // All trigger details go to the action unchanged; null is passed through.
    try {
      action.actionPerformed(triggeredObject, triggeredClass, triggeredMethodName, triggeredMethodSig, triggeredParamTypes, triggeredParamValues, triggeredReturnValue, triggeredThrowable);
    } catch (Throwable e) {
      AgentNatives.errorToLogFile("Action failed", e);
    }
  }
}
