/*
 * Blocks the thread that fires the trigger for the configured duration, and ignores every trigger
 * argument.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;

final public class SleepActionImpl extends SleepAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    // Thread.sleep clears the thread's interrupt flag when it throws, and the empty catch swallows
    // the exception, so an interrupted sleep simply returns early.
    try {
      Thread.sleep(myDuration.getMilliseconds());
    } catch (InterruptedException ignored) {}
  }
}
