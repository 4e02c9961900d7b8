/*
 * Base class for trigger actions, whose serialize() hands the action itself to
 * Serialization.serialize.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.Serialization;

public abstract class Action {

  @NotNull
  public final String serialize() {
    return Serialization.serialize(this);
  }
}
