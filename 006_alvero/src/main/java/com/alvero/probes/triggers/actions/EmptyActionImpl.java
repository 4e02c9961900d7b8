/*
 * Runnable form of the empty action: it does nothing and needs no call details.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;

public final class EmptyActionImpl extends EmptyAction implements ActionImpl {

  @Override
  public boolean paramsNeeded() {
    return false;
  }

  /**
   * The body is empty, so firing this action has no effect.
   */
  @Override
  public void actionPerformed(@Nullable Object triggeredObject, @Nullable Class<?> triggeredClass, @Nullable String triggeredMethodName, @Nullable String triggeredMethodSig, @Nullable String triggeredParamTypes, @Nullable Object[] triggeredParamValues, @Nullable Object triggeredReturnValue, @Nullable Throwable triggeredThrowable) {
  }
}
