/*
 * Runs the snapshot action by calling Core.triggerSnapshot with kind 2 and the configured file
 * name. It ignores every detail of the triggered call.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.Core;

public final class CaptureHprofSnapshotActionImpl extends CaptureHprofSnapshotAction implements ActionImpl {

  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object triggeredObject, @Nullable Class<?> triggeredClass, @Nullable String triggeredMethodName, @Nullable String triggeredMethodSig, @Nullable String triggeredParamTypes, @Nullable Object[] triggeredParamValues, @Nullable Object triggeredReturnValue, @Nullable Throwable triggeredThrowable) {
    // The three snapshot Impl classes differ only in this first argument: 0, 1 or 2.
    Core.triggerSnapshot(2, myFileName);
  }
}
