/*
 * Configuration of an action that asks Core for a snapshot, with an optional file name.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelSnapshotFileName;

public class CapturePerformanceSnapshotAction extends Action {

  /**
   * Starts empty; the name is passed as is to Core.triggerSnapshot.
   */
  @UiLabel("Snapshot file name")
  @UiLabelSnapshotFileName
  @NotNull
  public String myFileName = "";
}
