/*
 * Declares CPU_TIME, described as process CPU time, with Macro's single empty default option.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class CpuTimeMacro extends Macro {
  @NotNull
  static final String NAME = "CPU_TIME";

  public CpuTimeMacro() {
    super(
      NAME,
      "Process CPU time"
    );
  }
}
