/*
 * Base trigger holding an ordered list of actions and an optional limit on how many times it may
 * fire. TimerListenerImpl, for example, checks isTriggerCountExceeded before firing and calls
 * onActionsCompleted afterwards, which advances the count. serialize writes the listener line
 * followed by its actions indented by two spaces.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.actions.ActionTypeFactory;

import java.util.ArrayList;

public class TriggerListener<ActionType> {
  @UiLabel("Invocation number limit (-1 for unlimited)")
  public int myMaxTriggerCount = -1;
  private int myTriggerCount;

  @NotNull
  @org.jetbrains.annotations.NotNull
  private final ArrayList<ActionType> myActions = new ArrayList<>();

  @NotNull
  @org.jetbrains.annotations.NotNull
  public ArrayList<ActionType> getActions() {
    return myActions;
  }

  public void addAction(@NotNull @org.jetbrains.annotations.NotNull String description, @NotNull @org.jetbrains.annotations.NotNull ActionTypeFactory<ActionType> actionTypeFactory) {
    // Silently skips descriptions the factory turns into null.
    ActionType action = actionTypeFactory.deserialize(description);
    if (action != null)
      myActions.add(action);
  }

  protected final boolean isTriggerCountExceeded() {
    // -1 means unlimited. A limit of 2 allows two completions, after which this returns true; a
    // limit of 0 is exceeded at once.
    return myMaxTriggerCount != -1 && myTriggerCount >= myMaxTriggerCount;
  }

  @NotNull
  @org.jetbrains.annotations.NotNull
  public String serialize() {
    StringBuilder result = new StringBuilder();
    result.append(Serialization.serialize(this)).append('\n');
    Serialization.serialize(result, getActions(), "  ");
    return result.toString();
  }

  public void onActionsCompleted() {
    // The count moves only when a limit is set.
    if (myMaxTriggerCount != -1)
      myTriggerCount++;
  }

}
