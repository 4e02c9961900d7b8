/*
 * Pairs an option string, which the macros use for a unit, a pattern or the blank default, with a
 * description for it.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

public class MacroOption {
  /**
   * Both fields are public and final, so callers read them directly instead of through getters.
   */
  @NotNull public final String myOption;
  @NotNull public final String myDescription;

  public MacroOption(@NotNull String option, @NotNull String description) {
    if (option == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (description == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    myOption = option;
    myDescription = description;
  }
}
