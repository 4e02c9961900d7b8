/*
 * Answers the "isShortcutEnabled" property test by evaluating the enablement expression that a
 * registered launch shortcut declares for its contextual launch. test takes the shortcut id from
 * its only argument, compiles the matching "enablement" configuration element into an Expression
 * once through compileExpression and findEnablementElement, and keeps the result in a per-instance
 * cache. The cached expression is then evaluated against the receiver. A missing element, a
 * conversion failure or an evaluation error each yields false.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.common.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YkPropertyTester extends PropertyTester {

  /**
   * Compiled expressions keyed by shortcut id. Expression.FALSE is cached too, so a shortcut that
   * is not found stays disabled for the lifetime of this tester.
   */
  private final Map<String, Expression> expressionCache = new HashMap<String, Expression>();

  public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
    // Any other property, or an argument count other than one, answers false.
    if ("isShortcutEnabled".equals(property) && args.length == 1) {
      String shortcutId = (args[0]).toString();

      Expression expression = expressionCache.get(shortcutId);


      if (expression == null) {
        expression = compileExpression(shortcutId);
        expressionCache.put(shortcutId, expression);
      }

      try {
        // The receiver becomes the context's default variable and is also exposed as "selection",
        // so enablement expressions written against either name see the same object.
        IEvaluationContext context = new EvaluationContext(null, receiver);
        context.addVariable("selection", receiver);
        // Only TRUE counts as enabled, so NOT_LOADED is treated like FALSE.
        return expression.evaluate(context) == EvaluationResult.TRUE;
      } catch (CoreException e) {
        Log.exception(e);
        return false;
      }
    }
    return false;
  }

  @NotNull
  private Expression compileExpression(@NotNull String shortcutId) {
    if (shortcutId == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    Expression expression = null;

    // A missing element and a conversion error both give Expression.FALSE, so the caller always
    // gets an expression to cache.
    IConfigurationElement enablement = findEnablementElement(shortcutId);
    if (enablement != null) {
      try {
        expression = ExpressionConverter.getDefault().perform(enablement);
      } catch (Exception e) {
        Log.exception(e);
        expression = Expression.FALSE;
      }
    }
    if (enablement == null) {
      expression = Expression.FALSE;
    }
    if (expression == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return expression;
  }

  /**
   * This code is dependent on internal Eclipse configation structure:
   * Configuration Element: "launchShortcuts"
   * Configuration Element: "shortcut"
   * Configuration Element: "contextualLaunch"
   * Configuration Element: "enablement"
   */
  @Nullable
  private static IConfigurationElement findEnablementElement(@NotNull String shortcutId) {
    if (shortcutId == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    IConfigurationElement[] shortcuts =
        Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts");
    for (IConfigurationElement shortcut : shortcuts) {
      if (shortcutId.equals(shortcut.getAttribute("id"))) {
        String modes = shortcut.getAttribute("modes");
        // "modes" is split on every non-word character, so "run, debug" gives ["run", "", "debug"]
        // and passes, while a shortcut offering only "debug" is skipped.
        if (modes == null || !Arrays.asList(modes.split("\\W")).contains("run")) {
          continue;
        }

        IConfigurationElement[] contextualLaunches = shortcut.getChildren("contextualLaunch");
        // Exactly one contextualLaunch with exactly one enablement is required; otherwise the
        // search goes on with the next registered element.
        if (contextualLaunches.length == 1) {
          IConfigurationElement[] enablements = contextualLaunches[0].getChildren("enablement");
          if (enablements.length == 1) {
            return enablements[0];
          }
        }
      }
    }
    return null;
  }
}
