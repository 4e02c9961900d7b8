/*
 * Wraps the launch tab group that the platform registers for one launch configuration type and
 * adds one extra tab in second position. The wrapped group is found when the extension is
 * initialized, from the "type" attribute of its declaration. Afterwards each lifecycle call goes
 * first to the wrapped group and then to the extra tab. createTabs must run before getTabs,
 * dispose, setDefaults, initializeFrom or performApply, since it makes the wrapped group build its
 * tabs and creates the extra tab.
 */
package com.alvero.eclipsePlugin;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

@SuppressWarnings({"UnusedParameters", "rawtypes"})
public final class YkTabGroup implements IExecutableExtension, ILaunchConfigurationTabGroup {
    private ILaunchConfigurationTabGroup delegateTabGroup;
    private ILaunchConfigurationTab ykTab;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
        final String type = config.getAttribute("type");
        // If no matching group is registered, the CoreException from findTabGroup propagates and
        // initialization fails.
        delegateTabGroup = findTabGroup(type);
    }

    private static ILaunchConfigurationTabGroup findTabGroup(String type) throws CoreException {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("org.eclipse.debug.ui.launchConfigurationTabGroups");
        IConfigurationElement[] configs = point.getConfigurationElements();
        IConfigurationElement found = null;

        // a group declaring run mode wins; a group without launch modes is kept as a fallback
        search:
        for (IConfigurationElement config : configs) {
            if (!type.equals(config.getAttribute("type"))) {
                continue;
            }
            IConfigurationElement[] launchModes = config.getChildren("launchMode");
            // When several groups of this type declare no launch modes, the last one seen is kept,
            // unless a run-mode group ends the search first.
            if (launchModes.length == 0) {
                found = config;
            }

            for (IConfigurationElement configElement : launchModes) {
                String mode = configElement.getAttribute("mode");
                if (ILaunchManager.RUN_MODE.equals(mode)) {
                    found = config;
                    break search;
                }
            }
        }

        if (found == null) {
            // Reached when no group of this type exists, or when each one declares only modes
            // other than run.
            throw new CoreException(new Status(IStatus.ERROR, Plugin.getDefault().getBundle().getSymbolicName(), "No tab group found for type: " + type));
        }
        // Instantiates the group from its "class" attribute.
        return (ILaunchConfigurationTabGroup) found.createExecutableExtension("class");
    }

    @Override
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        // The wrapped group always builds its run-mode tabs, whatever mode the dialog asks for.
        delegateTabGroup.createTabs(dialog, ILaunchManager.RUN_MODE);
        ykTab = new YkTab();
    }

    @Override
    public ILaunchConfigurationTab[] getTabs() {
        ArrayList list = new ArrayList(Arrays.asList(delegateTabGroup.getTabs()));
        // Index 1 puts the extra tab after the first wrapped tab; this needs the wrapped group to
        // have at least one tab, or add throws IndexOutOfBoundsException.
        list.add(1, ykTab);
        return (ILaunchConfigurationTab[]) list.toArray(new ILaunchConfigurationTab[0]);
    }

    @Override
    public void dispose() {
        delegateTabGroup.dispose();
        ykTab.dispose();
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        delegateTabGroup.setDefaults(configuration);
        ykTab.setDefaults(configuration);
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        delegateTabGroup.initializeFrom(configuration);
        ykTab.initializeFrom(configuration);
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        delegateTabGroup.performApply(configuration);
        ykTab.performApply(configuration);
    }

    // Launch notifications are ignored.
    public void launched(ILaunch launch) {
    }
}
