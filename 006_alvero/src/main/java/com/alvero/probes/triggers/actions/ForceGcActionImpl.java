/*
 * Runnable form of the GC action: it calls AgentNatives.forceGc and needs no call details.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

public final class ForceGcActionImpl extends ForceGcAction implements ActionImpl {

  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(@Nullable Object triggeredObject, @Nullable Class<?> triggeredClass, @Nullable String triggeredMethodName, @Nullable String triggeredMethodSig, @Nullable String triggeredParamTypes, @Nullable Object[] triggeredParamValues, @Nullable Object triggeredReturnValue, @Nullable Throwable triggeredThrowable) {
    // Every trigger forces a collection; there is no rate limit here.
    AgentNatives.forceGc();
  }
}
