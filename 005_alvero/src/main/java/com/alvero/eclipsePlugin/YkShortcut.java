/*
 * Launch shortcut that forwards both launch variants to another launch shortcut, found by the ID
 * passed as initialization data and instantiated from that shortcut's class attribute on first
 * use. If creation fails, errors are shown and logged, the forwarded launch is skipped, and the
 * next launch tries again.
 */
package com.alvero.eclipsePlugin;

import static com.alvero.checks.Assertions.requireNonNull;

import com.alvero.agentconfig2.PluginLog;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;

/**
 *  Launch shortcut that delegates to another shortcut, created lazily
 *  from the ID given as initialization data.
 */
public final class YkShortcut implements IExecutableExtension, ILaunchShortcut {

    private @Nullable ILaunchShortcut shortcut;
    private @Nullable String shortcutId;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
        // String.valueOf turns missing data into the text "null", so the field is non-null once
        // this method has run.
        shortcutId = String.valueOf(data);
    }

    @Nullable
    private static ILaunchShortcut createShortcut(@NotNull String shortcutId) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] elements = registry.getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts");
        for (IConfigurationElement element : elements) {
            // Objects.equals tolerates declarations that have no id attribute.
            if (Objects.equals(shortcutId, element.getAttribute("id"))) {
                try {
                    return (ILaunchShortcut) element.createExecutableExtension("class");
                } catch (CoreException e) {
                    // After a failed instantiation the loop keeps searching; if no later
                    // declaration succeeds, the not-found message follows this error.
                    PluginLog.logException(e);
                    Plugin.showError(e.getMessage());
                }
            }
        }

        String message = "Shortcut class not found for ID: " + shortcutId;
        Plugin.showError(message);
        PluginLog.writeLog(message);
        return null;
    }

    private ILaunchShortcut getShortcut() {
        if (shortcut == null) {
            // requireNonNull enforces that setInitializationData ran first; a null result is not
            // cached, so creation is retried on every launch until it succeeds.
            shortcut = createShortcut(requireNonNull(shortcutId));
        }
        return shortcut;
    }

    @Override
    public void launch(ISelection selection, String mode) {
        ILaunchShortcut shortcut = getShortcut();
        if (shortcut != null) {
            shortcut.launch(selection, mode);
        }
    }

    @Override
    public void launch(IEditorPart editor, String mode) {
        ILaunchShortcut shortcut = getShortcut();
        if (shortcut != null) {
            shortcut.launch(editor, mode);
        }
    }
}
