/*
 * Concrete method trigger bound to ActionImpl actions that also holds the name of a generated
 * probe class, which stays null until it is set.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.actions.ActionImpl;

public final class MethodListenerImpl extends MethodListener<ActionImpl> {
  @Nullable
  private String myGeneratedProbeClass;

  @Nullable
  public String getGeneratedProbeClass() {
    return myGeneratedProbeClass;
  }

  public void setGeneratedProbeClass(@NotNull String generatedProbeClass) {
    myGeneratedProbeClass = generatedProbeClass;
  }
}
