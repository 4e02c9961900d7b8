/*
 * Runs the snapshot action by calling Core.triggerSnapshot with kind 1 and the configured file
 * name. It ignores every detail of the triggered call.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.Core;

public final class CaptureMemorySnapshotActionImpl extends CaptureMemorySnapshotAction implements ActionImpl {

  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object triggeredObject, @Nullable Class<?> triggeredClass, @Nullable String triggeredMethodName, @Nullable String triggeredMethodSig, @Nullable String triggeredParamTypes, @Nullable Object[] triggeredParamValues, @Nullable Object triggeredReturnValue, @Nullable Throwable triggeredThrowable) {
    // Only this first argument, 1, sets this class apart from the other two snapshot Impl classes.
    Core.triggerSnapshot(1, myFileName);
  }
}
