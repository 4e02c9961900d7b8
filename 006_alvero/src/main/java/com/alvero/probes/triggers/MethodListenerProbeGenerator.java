/*
 * Builds a class for one listener from the MethodListenerProbe template by collecting macro/value
 * pairs and passing them to AgentNatives.patchTemplateClass, returning the bytes it produces. The
 * pairs give the class a numbered name, fill the pattern annotations, and for each non-empty
 * action list pick the template callback variant that takes only the values needed, renaming it to
 * onEnter, onReturn or onUncaughtException. The generated class name is stored on the listener
 * before patching.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.probes.triggers.actions.ActionImpl;
import com.alvero.runtime.AgentNatives;
import com.alvero.util.Strings;

import java.util.ArrayList;

public class MethodListenerProbeGenerator {
  /**
   * Incremented per call so each generated class gets its own suffix: the first call yields
   * MethodListenerProbe_0, the next MethodListenerProbe_1.
   */
  private static int ourTemplateNumber;

  /**
   * True as soon as one action reports paramsNeeded; false for an empty list.
   */
  private static boolean isParamsNeeded(final ArrayList<? extends ActionImpl> actions) {
    for (final ActionImpl action : actions) {
      if (action.paramsNeeded()) {
        return true;
      }
    }

    return false;
  }

  @NotNull
  public static byte[] generateProbeByTemplate(@NotNull final MethodListenerImpl methodListener) {
    final String templateClassName = "com.alvero.probes.triggers.MethodListenerProbe";
    final String templateShortName = Strings.getLastToken(templateClassName, '.');
    final String generatedShortName = "MethodListenerProbe_" + ourTemplateNumber++;

    // pairs of a macro and its replacement in the template class
    final ArrayList<String> list = new ArrayList<String>();

    list.add(templateShortName);
    list.add(generatedShortName);

    list.add("$$METHOD_PATTERN$$");
    list.add(methodListener.myMethodPattern);

    list.add("$$INSTANCE_OF$$");
    list.add(methodListener.myInstanceOf);

    final ArrayList<ActionImpl> onEnterActions = methodListener.getOnEnterActions();
    final ArrayList<ActionImpl> onReturnActions = methodListener.getOnReturnActions();
    final ArrayList<ActionImpl> onExceptionActions = methodListener.getOnExceptionActions();

    if (!onEnterActions.isEmpty()) {
      // Params come if myFillParams is set or an enter action needs them; the VOID form is used
      // when no return or exception actions exist. Example: fill params on and one exception
      // action gives $$ON_ENTER$$.
      list.add(methodListener.myFillParams || isParamsNeeded(onEnterActions) ?
                 onReturnActions.isEmpty() && onExceptionActions.isEmpty() ? "$$ON_ENTER_VOID$$" : "$$ON_ENTER$$" :
                 onReturnActions.isEmpty() && onExceptionActions.isEmpty() ? "$$ON_ENTER_VOID_NO_PARAMS$$" : "$$ON_ENTER_NO_PARAMS$$");
      list.add("onEnter");
    }

    if (!onReturnActions.isEmpty()) {
      // The NO_ENTER forms are used when there are no enter actions, so no enter result has to be
      // received; params depend only on the return actions.
      list.add(isParamsNeeded(onReturnActions) ?
                 onEnterActions.isEmpty() ? "$$ON_RETURN_NO_ENTER$$" : "$$ON_RETURN$$" :
                 onEnterActions.isEmpty() ? "$$ON_RETURN_NO_PARAMS_NO_ENTER$$" : "$$ON_RETURN_NO_PARAMS$$");
      list.add("onReturn");
    }

    if (!onExceptionActions.isEmpty()) {
      list.add(isParamsNeeded(onExceptionActions) ?
                 onEnterActions.isEmpty() ? "$$ON_UNCAUGHT_EXCEPTION_NO_ENTER$$" : "$$ON_UNCAUGHT_EXCEPTION$$" :
                 onEnterActions.isEmpty() ? "$$ON_UNCAUGHT_EXCEPTION_NO_PARAMS_NO_ENTER$$" : "$$ON_UNCAUGHT_EXCEPTION_NO_PARAMS$$");
      list.add("onUncaughtException");
    }

    // Even indexes hold macros and odd ones their replacements, so the list must always be
    // extended two entries at a time.
    final String[] macroAndValuePairs = list.toArray(new String[0]);
    final String generatedProbeClass = Strings.replace(templateClassName, templateShortName, generatedShortName);

    methodListener.setGeneratedProbeClass(generatedProbeClass);
    return AgentNatives.patchTemplateClass(macroAndValuePairs);
  }
}
