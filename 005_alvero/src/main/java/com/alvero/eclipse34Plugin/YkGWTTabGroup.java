/*
 * Borrows the tab group registered for another launch configuration type, identified by a fixed
 * id, instead of building tabs itself. It looks that type up in the launch manager and fetches its
 * "run" tab group from the presentation manager. It has that group create its tabs in this dialog,
 * passes them through YkTab.add, and installs the result as this group's tabs.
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

public final class YkGWTTabGroup extends AbstractLaunchConfigurationTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    // Casts to the internal LaunchManager class because getLaunchConfigurationType is called on
    // that type here.
    LaunchManager launchManager = ((LaunchManager)DebugPlugin.getDefault().getLaunchManager());
    ILaunchConfigurationType type = launchManager.getLaunchConfigurationType("com.google.gdt.eclipse.suite.webapp");

    LaunchConfigurationPresentationManager presentationManager = LaunchConfigurationPresentationManager.getDefault();

    ILaunchConfigurationTabGroup tg;
    try {
      // The tab group is always requested for "run", whatever mode this dialog was opened in.
      tg = presentationManager.getTabGroup(type, "run");
    }
    catch (CoreException e) {
      // createTabs declares no checked exceptions, so the CoreException is wrapped and rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
    // The borrowed group must create its tabs before getTabs can return them.
    tg.createTabs(dialog, "run");

    ILaunchConfigurationTab[] tabs = tg.getTabs();

    tabs = YkTab.add(tabs);

    setTabs(tabs);
  }
}
