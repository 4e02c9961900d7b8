/*
 * Borrows the "run" tab group registered for the Groovy script configuration type, looked up by
 * id. It has that group create its tabs in this dialog, passes the tabs through YkTab.add, and
 * installs the result as this group's tabs.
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

public final class YkGroovyScriptTabGroup extends AbstractLaunchConfigurationTabGroup {
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    // The cast to the internal LaunchManager is needed for the id-based type lookup used here.
    LaunchManager launchManager = ((LaunchManager)DebugPlugin.getDefault().getLaunchManager());
    ILaunchConfigurationType type = launchManager.getLaunchConfigurationType("org.codehaus.groovy.eclipse.groovyScriptLaunchConfiguration");

    LaunchConfigurationPresentationManager presentationManager = LaunchConfigurationPresentationManager.getDefault();

    ILaunchConfigurationTabGroup tg;
    try {
      // Requests the "run" group regardless of the dialog's mode.
      tg = presentationManager.getTabGroup(type, "run");
    }
    catch (CoreException e) {
      // Rethrown unchecked, since createTabs cannot declare CoreException.
      throw new RuntimeException(e);
    }
    // The borrowed group must build its tabs before tg.getTabs is read.
    tg.createTabs(dialog, "run");

    ILaunchConfigurationTab[] tabs = tg.getTabs();

    tabs = YkTab.add(tabs);

    setTabs(tabs);
  }
}
