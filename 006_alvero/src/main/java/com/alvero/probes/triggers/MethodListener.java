/*
 * Configuration of a method-invocation trigger: the methods to match, an optional instance-of
 * filter, and which parts of each call to capture. Actions are kept in three lists according to
 * when they run: on entry, on normal return and on exception. addAction sorts a serialized
 * description into a list by its prefix. serialize writes the base settings and then each list
 * under the same prefixes.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.actions.ActionTypeFactory;
import com.alvero.probes.triggers.actions.RecordMethodInvocationAction;

import java.util.ArrayList;

@UiLabel("Method Invocation")
public class MethodListener<ActionType> extends TriggerListener<ActionType> {
  @NotNull
  private static final String ON_ENTER_PREFIX = "onenter:";
  @NotNull
  private static final String ON_RETURN_PREFIX = "onreturn:";
  @NotNull
  private static final String ON_EXCEPTION_PREFIX = "onexception:";

  /**
   * The getters return these lists themselves, so a caller that changes a list changes this
   * listener's actions.
   */
  @NotNull
  protected final ArrayList<ActionType> myOnEnterActions = new ArrayList<ActionType>();
  @NotNull
  protected final ArrayList<ActionType> myOnReturnActions = new ArrayList<ActionType>();
  @NotNull
  protected final ArrayList<ActionType> myOnExceptionActions = new ArrayList<ActionType>();

  @UiLabelMethodPattern
  @UiLabel("Method pattern")
  public String myMethodPattern = "class : method ( parameters )";

  @UiLabelInstanceOf
  @UiLabel("Instance of class or interface (optional):")
  public String myInstanceOf = "";
  
  @UiLabel("The object for which the method is called ('this')")
  public boolean myFillThis = true;

  @UiLabel("Method parameters")
  public boolean myFillParams = true;

  @UiLabel("Method return value")
  public boolean myFillReturnValue = true;

  /**
   * Descriptions without a known prefix, or that the factory turns into null, are dropped without
   * error; the text after the prefix goes to the factory.
   */
  @Override
  public void addAction(@NotNull String description, @NotNull ActionTypeFactory<ActionType> actionTypeFactory) {
    description = description.trim();
    if (description.startsWith(ON_ENTER_PREFIX)) {
      ActionType action = actionTypeFactory.deserialize(description.substring(ON_ENTER_PREFIX.length()));
      if (action != null) {
        myOnEnterActions.add(action);
      }
    } else if (description.startsWith(ON_RETURN_PREFIX)) {
      ActionType action = actionTypeFactory.deserialize(description.substring(ON_RETURN_PREFIX.length()));
      if (action != null) {
        myOnReturnActions.add(action);
      }
    } else if (description.startsWith(ON_EXCEPTION_PREFIX)) {
      ActionType action = actionTypeFactory.deserialize(description.substring(ON_EXCEPTION_PREFIX.length()));
      if (action != null) {
        myOnExceptionActions.add(action);
      }
    }
  }

  @NotNull
  public String serialize() {
    StringBuilder result = new StringBuilder();
    result.append(super.serialize());
    Serialization.serialize(result, getOnEnterActions(), "  " + ON_ENTER_PREFIX + ' ');
    Serialization.serialize(result, getOnReturnActions(), "  " + ON_RETURN_PREFIX + ' ');
    Serialization.serialize(result, getOnExceptionActions(), "  " + ON_EXCEPTION_PREFIX + ' ');
    final String s = result.toString();
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  @NotNull
  public ArrayList<ActionType> getOnEnterActions() {
    final ArrayList<ActionType> myOnEnterActions = this.myOnEnterActions;
    if (myOnEnterActions == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return myOnEnterActions;
  }

  @NotNull
  public ArrayList<ActionType> getOnReturnActions() {
    final ArrayList<ActionType> myOnReturnActions = this.myOnReturnActions;
    if (myOnReturnActions == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return myOnReturnActions;
  }

  @NotNull
  public ArrayList<ActionType> getOnExceptionActions() {
    final ArrayList<ActionType> myOnExceptionActions = this.myOnExceptionActions;
    if (myOnExceptionActions == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return myOnExceptionActions;
  }

  /**
   * Removes only the first RecordMethodInvocationAction in the list, if there is one.
   */
  private void removeRecordMethodInvocationAction(ArrayList<? extends ActionType> actions) {
    final int idx = findRecordMethodInvocationAction(actions);
    if (idx != -1) {
      actions.remove(idx);
    }
  }

  public void removeRecordMethodInvocationActions() {
    removeRecordMethodInvocationAction(getOnEnterActions());
    removeRecordMethodInvocationAction(getOnReturnActions());
    removeRecordMethodInvocationAction(getOnExceptionActions());
  }

  /**
   * Only the entry list is checked; the return and exception lists are ignored.
   */
  public boolean hasRecordMethodInvocationActions() {
    return findRecordMethodInvocationAction(getOnEnterActions()) != -1;
  }

  /**
   * Returns the index of the first RecordMethodInvocationAction, or -1 when there is none or the
   * list is empty.
   */
  public int findRecordMethodInvocationAction(@NotNull ArrayList<? extends ActionType> actions) {
    for (int i = 0; i < actions.size(); i++) {
      if (actions.get(i) instanceof RecordMethodInvocationAction) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Method triggers take no part in the completion reset; this always throws, and because it is
   * final, subclasses cannot change that.
   */
  public final void onActionsCompleted() {
    throw new UnsupportedOperationException();
  }
}
