/*
 * Holds the listener classes a concrete factory registers and parses multi-line trigger text into
 * listener objects with their actions. A subclass supplies one register method per listener kind
 * and must call init, which calls them in a fixed order to fill the class list. Before init runs,
 * deserialize matches no listener. Listener lines go through Serialization.parse against the
 * registered classes, and indented lines go to the action factory.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.actions.ActionTypeFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class TriggerListenerTypeFactory<ActionType> {
  @NotNull @org.jetbrains.annotations.NotNull
  private final ArrayList<Class<? extends TriggerListener>> myListenerClasses = new ArrayList<>();

  @NotNull @org.jetbrains.annotations.NotNull
  private final ActionTypeFactory<ActionType> myActionTypeFactory;

  public TriggerListenerTypeFactory(@NotNull @org.jetbrains.annotations.NotNull ActionTypeFactory<ActionType> actionTypeFactory) {
    myActionTypeFactory = actionTypeFactory;
  }

  protected final void init() {
    registerMethodListener();
    registerTimerListener();
    registerCpuUsageListener();
    registerProcessMemoryUsageListener();
    registerHeapMemoryUsageListener();
    registerNonHeapMemoryUsageListener();
    registerJvmStartListener();
    registerJvmExitListener();
  }

  @NotNull @org.jetbrains.annotations.NotNull
  public final ArrayList<? extends Class<? extends TriggerListener>> getListeners() {
    return myListenerClasses;
  }

  @NotNull @org.jetbrains.annotations.NotNull
  public final List<TriggerListener<ActionType>> deserialize(@NotNull @org.jetbrains.annotations.NotNull String str) {
    ArrayList<TriggerListener<ActionType>> result = new ArrayList<>();
    TriggerListener<ActionType> currentListener = null;
    for (String line : str.split("\n")) {
      String trimmed = line.trim();
      if (trimmed.startsWith("#") || trimmed.isEmpty())
        continue;

      if (line.startsWith(" ")) {
        if (currentListener != null) {
          currentListener.addAction(trimmed, myActionTypeFactory);
        }
      } else {
        currentListener = Serialization.parse(trimmed, getListeners());
        if (currentListener != null)
          result.add(currentListener);
      }
    }
    return result;
  }

  /**
   * Order matters: when two classes share an external name, parse takes the first registered.
   */
  protected final void registerListener(@NotNull @org.jetbrains.annotations.NotNull Class<? extends TriggerListener> aClass) {
    myListenerClasses.add(aClass);
  }

  protected abstract void registerMethodListener();

  protected abstract void registerTimerListener();

  protected abstract void registerCpuUsageListener();

  protected abstract void registerProcessMemoryUsageListener();

  protected abstract void registerHeapMemoryUsageListener();

  protected abstract void registerNonHeapMemoryUsageListener();

  protected abstract void registerJvmStartListener();

  protected abstract void registerJvmExitListener();

}
