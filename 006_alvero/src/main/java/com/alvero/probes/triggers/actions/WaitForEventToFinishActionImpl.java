/*
 * Trigger action whose paramsNeeded reports false and whose actionPerformed has an empty body.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;

final public class WaitForEventToFinishActionImpl extends WaitForEventToFinishAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  /**
   * Returns at once without reading myMaxTimeToWait or any of the trigger arguments.
   */
  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {}
}
