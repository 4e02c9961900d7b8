/*
 * Trigger action implementation whose paramsNeeded reports false and whose actionPerformed throws
 * UnsupportedOperationException on every call.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;

final public class RecordMethodInvocationActionImpl extends RecordMethodInvocationAction implements ActionImpl {
  @Override
  public boolean paramsNeeded() {
    return false;
  }

  /**
   * Nothing is read from the arguments before the exception is thrown, so null or non-null inputs
   * behave the same.
   */
  @Override
  public void actionPerformed(@Nullable Object methodBasePointer, @Nullable Class<?> methodOwnerClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String methodModifiers, @Nullable Object[] methodParameters, @Nullable Object result, @Nullable Throwable exception) {
    throw new UnsupportedOperationException();
  }
}
