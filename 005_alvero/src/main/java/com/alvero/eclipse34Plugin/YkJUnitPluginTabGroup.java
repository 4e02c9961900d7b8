/*
 * Builds the inherited plug-in JUnit tabs, then installs the array that YkTab.add returns for
 * them.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public final class YkJUnitPluginTabGroup extends org.eclipse.pde.ui.launcher.JUnitTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    super.createTabs(dialog, mode);

    // Must follow super.createTabs, which fills the group's tabs.
    ILaunchConfigurationTab[] tabs = getTabs();

    tabs = YkTab.add(tabs);

    setTabs(tabs);
  }
}
