/*
 * Describes a macro by its name, its description and the unit or format options it accepts. The
 * two-argument constructor supplies one blank option, so a macro without options still exposes one
 * entry. The getters hand these values out after re-checking that none is null.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;

public class Macro {
  @NotNull private final String myName;
  @NotNull private final String myDescription;
  @NotNull private final MacroOption[] myOptions;

  public Macro(@NotNull String name, @NotNull String description, @NotNull MacroOption[] options) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (description == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (options == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    myName = name;
    myDescription = description;
    // The array that Asserts.requireNotEmpty returns is stored, and getOptions returns it.
    myOptions = Asserts.requireNotEmpty(options);
  }

  public Macro(@NotNull String name, @NotNull String description) {
    // The one option has empty option and description strings, standing for the macro with no unit
    // or format chosen.
    this(name, description, new MacroOption[]{new MacroOption("", "")});
  }

  @NotNull
  public final String getName() {
    String myName = this.myName;
    // The getters check their non-null contract again at run time and throw IllegalStateException
    // if a field is null.
    if (myName == null) throw new IllegalStateException("Method must not return null");
    return myName;
  }

  /**
   * getDescription is not final, unlike getName and getOptions, so a subclass may override it.
   */
  @NotNull
  public String getDescription() {
    String myDescription = this.myDescription;
    if (myDescription == null) throw new IllegalStateException("Method must not return null");
    return myDescription;
  }

  @NotNull
  public final MacroOption[] getOptions() {
    // The stored array reference is returned, not a copy, so callers see and share the same
    // elements.
    MacroOption[] myOptions = this.myOptions;
    if (myOptions == null) throw new IllegalStateException("Method must not return null");
    return myOptions;
  }
}
