/*
 * Decides whether a launch shortcut should be offered for a selection by evaluating the enablement
 * expression that the shortcut itself declares. For the isShortcutEnabled property, test finds the
 * shortcut's declaration in the launchShortcuts extension point, converts its contextualLaunch
 * enablement element into an Expression and evaluates it against the receiver. Converted
 * expressions are cached per shortcut ID for the life of this tester, and IDs with no usable
 * enablement are cached as Expression.FALSE, so the registry is scanned once per ID.
 */
package com.alvero.eclipsePlugin;

import com.alvero.agentconfig2.PluginLog;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class YkPropertyTester extends PropertyTester {
    // Enablement expressions cached by shortcut ID
    private final Map<String, Expression> expressionCache = new HashMap<>();

    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // Any other property, or an argument count other than one, falls through and yields false.
        if ("isShortcutEnabled".equals(property) && args.length == 1) {
            String id = args[0].toString();

            Expression expression = expressionCache.get(id);
            if (expression == null) {
                expression = createEnablementExpression(id);
                expressionCache.put(id, expression);
            }

            try {
                // The receiver is the default variable and is also bound to the selection
                // variable, so expressions that refer to selection see the same object.
                IEvaluationContext context = new EvaluationContext(null, receiver);
                context.addVariable("selection", receiver);
                // Only TRUE counts; FALSE and NOT_LOADED both give false.
                return expression.evaluate(context) == EvaluationResult.TRUE;
            } catch (CoreException e) {
                PluginLog.logException(e);
            }
        }
        return false;
    }

    @NotNull
    private Expression createEnablementExpression(@NotNull String shortcutId) {
        IConfigurationElement element = findEnablementElement(shortcutId);
        if (element != null) {
            try {
                return ExpressionConverter.getDefault().perform(element);
            } catch (Exception e) {
                PluginLog.logException(e);
            }
        }

        // Used for a missing element or a failed conversion, so the caller gets a non-null
        // expression that evaluates to false.
        return Expression.FALSE;
    }

    @Nullable
    private static IConfigurationElement findEnablementElement(@NotNull String shortcutId) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = registry.getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts");
        for (IConfigurationElement element : elements) {
            if (shortcutId.equals(element.getAttribute("id"))) {
                String modes = element.getAttribute("modes");
                if (modes != null) {
                    // Splitting on non-word characters turns "run, debug" into [run, , debug], so
                    // run must appear as a whole token rather than as a substring.
                    List<String> parts = Arrays.asList(modes.split("\\W"));
                    if (parts.contains("run")) {
                        IConfigurationElement[] launches = element.getChildren("contextualLaunch");
                        // A declaration with zero or several contextualLaunch or enablement
                        // children is skipped and the search moves on to the next element.
                        if (launches.length == 1) {
                            IConfigurationElement[] enablements = launches[0].getChildren("enablement");
                            if (enablements.length == 1) {
                                return enablements[0];
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
