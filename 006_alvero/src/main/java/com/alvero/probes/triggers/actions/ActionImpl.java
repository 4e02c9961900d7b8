/*
 * Contract that runs an action for a triggered call and reports whether that call's details are
 * needed.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;

public interface ActionImpl {

  /**
   * Each argument may be null, so an implementation must not count on any detail of the triggered
   * call being present.
   */
  void actionPerformed(@Nullable Object triggeredObject,
                       @Nullable Class<?> triggeredClass,
                       @Nullable String triggeredMethodName,
                       @Nullable String triggeredMethodSig,
                       @Nullable String triggeredParamTypes,
                       @Nullable Object[] triggeredParamValues,
                       @Nullable Object triggeredReturnValue,
                       @Nullable Throwable triggeredThrowable);

  // Whether actionPerformed() needs the triggered call's details
  boolean paramsNeeded();
}
