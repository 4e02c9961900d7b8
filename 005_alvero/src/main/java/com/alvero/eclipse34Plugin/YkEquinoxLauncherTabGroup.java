/*
 * Lets the inherited OSGi launcher group create its tabs, then installs the array that YkTab.add
 * returns for them.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.pde.ui.launcher.OSGiLauncherTabGroup;

public final class YkEquinoxLauncherTabGroup extends OSGiLauncherTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    super.createTabs(dialog, mode);

    // getTabs holds the created tabs only after super.createTabs has run, so this call must come
    // after it.
    ILaunchConfigurationTab[] tabs = getTabs();

    tabs = YkTab.add(tabs);

    setTabs(tabs);
  }
}
