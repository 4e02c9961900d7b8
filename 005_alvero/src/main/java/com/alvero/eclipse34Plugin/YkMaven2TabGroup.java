/*
 * Gives profiled Maven launches the same Run Configurations tabs as ordinary ones by borrowing the
 * tab group registered for the launch type org.eclipse.m2e.Maven2LaunchConfigurationType.
 * createTabs asks that group to build its run-mode tabs and then installs whatever array YkTab.add
 * returns for them.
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

/**
 * Tab in "Run Configurations" dialog should have Profiler parameters
 */
public class YkMaven2TabGroup extends AbstractLaunchConfigurationTabGroup {

    /**
     * Both the lookup and the build use "run" no matter what mode the dialog passes. A
     * CoreException is wrapped in RuntimeException because createTabs may not throw checked
     * exceptions.
     */
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        final LaunchManager launchManager = (LaunchManager) DebugPlugin.getDefault().getLaunchManager();
        final ILaunchConfigurationType type = launchManager.getLaunchConfigurationType("org.eclipse.m2e.Maven2LaunchConfigurationType");
        final ILaunchConfigurationTabGroup tabGroup;
        try {
            tabGroup = LaunchConfigurationPresentationManager.getDefault().getTabGroup(type, "run");
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
        tabGroup.createTabs(dialog, "run");
        ILaunchConfigurationTab tabs[] = tabGroup.getTabs();
        setTabs(YkTab.add(tabs));
    }
}
