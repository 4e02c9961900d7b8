/*
 * Declares DATE_TIME with one option whose text is the default date pattern and whose description
 * is empty.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

final class DateTimeMacro extends Macro {
  @NotNull static final String NAME = "DATE_TIME";
  /**
   * DateTimeMacroImpl also falls back to this pattern when given an empty option.
   */
  @NotNull static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public DateTimeMacro() {
    super(
      NAME,
      "Current date and time",
      new MacroOption[]{
        new MacroOption(DEFAULT_FORMAT, "")
      }
    );
  }
}
