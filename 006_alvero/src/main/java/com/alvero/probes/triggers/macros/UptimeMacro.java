/*
 * Declares the UPTIME macro and its two options: empty for hh:mm:ss and "ms" for raw milliseconds
 * since JVM start.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class UptimeMacro extends Macro {
  @NotNull
  static final String NAME = "UPTIME";

  @NotNull
  static final String OPTION_MS = "ms";

  public UptimeMacro() {
    super(
        NAME,
        "Time elapsed since JVM start",
        new MacroOption[]{
            new MacroOption("", "Time elapsed since JVM start (hh:mm:ss)"),
            new MacroOption(OPTION_MS, "Time elapsed since JVM start (ms)")
        }
    );
  }
}
