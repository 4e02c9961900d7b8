/*
 * Declares DAEMON_THREAD_COUNT, described as the number of live daemon threads, with Macro's
 * single empty default option.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class DaemonThreadCountMacro extends Macro {
  @NotNull static final String NAME = "DAEMON_THREAD_COUNT";

  public DaemonThreadCountMacro() {
    super(
      NAME,
      "Number of live daemon threads"
    );
  }
}
