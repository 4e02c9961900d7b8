/*
 * Supplies tabs for profiled launches of org.eclipse.swtbot.eclipse.ui.launcher.JunitLaunchConfig
 * by building that type's registered run tab group and installing the array YkTab.add returns for
 * its tabs.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public final class YkSWTBotJUnitTabGroup extends AbstractLaunchConfigurationTabGroup {

    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        final LaunchManager launchManager = (LaunchManager) DebugPlugin.getDefault().getLaunchManager();
        final ILaunchConfigurationType type = launchManager.getLaunchConfigurationType("org.eclipse.swtbot.eclipse.ui.launcher.JunitLaunchConfig");
        final ILaunchConfigurationTabGroup tabGroup;
        try {
            // Lookup errors become RuntimeException because createTabs has no throws clause; "run"
            // is used for lookup and build even when mode says otherwise.
            tabGroup = LaunchConfigurationPresentationManager.getDefault().getTabGroup(type, "run");
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
        // The borrowed tabs exist only after this call, which is why it precedes getTabs.
        tabGroup.createTabs(dialog, "run");
        ILaunchConfigurationTab tabs[] = tabGroup.getTabs();
        setTabs(YkTab.add(tabs));
    }
}
