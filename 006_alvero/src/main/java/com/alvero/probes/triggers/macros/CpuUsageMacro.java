/*
 * Declares CPU_USAGE, described as CPU usage in percent, with Macro's single empty default option.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class CpuUsageMacro extends Macro {
  @NotNull static final String NAME = "CPU_USAGE";

  public CpuUsageMacro() {
    super(
      NAME,
      "CPU usage in %"
    );
  }
}
