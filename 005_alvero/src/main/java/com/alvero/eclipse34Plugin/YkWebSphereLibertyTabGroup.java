/*
 * Builds the dialog tabs for server launch configurations by borrowing the tab group registered,
 * in run mode, for the configuration type named by the id string below. After that group creates
 * its tabs, the array YkTab.add returns for them becomes this group's tabs. The given mode is
 * ignored, and a lookup CoreException is rethrown as a RuntimeException.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public final class YkWebSphereLibertyTabGroup extends AbstractLaunchConfigurationTabGroup {
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    LaunchManager lManager = (LaunchManager) DebugPlugin.getDefault().getLaunchManager();

    ILaunchConfigurationType localLaunchConfigurationType = lManager.getLaunchConfigurationType("com.ibm.ws.st.core.launchConfigurationType");

    ILaunchConfigurationTabGroup launchConfigTabGroup;
    try {
      launchConfigTabGroup = LaunchConfigurationPresentationManager.getDefault().getTabGroup(localLaunchConfigurationType, ILaunchManager.RUN_MODE);
    } catch (CoreException e) {
      throw new RuntimeException(e);
    }
    // createTabs has to come first so getTabs returns the borrowed group's tabs.
    launchConfigTabGroup.createTabs(dialog, ILaunchManager.RUN_MODE);
    setTabs(YkTab.add(launchConfigTabGroup.getTabs()));
  }
}
