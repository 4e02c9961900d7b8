/*
 * Builds the inherited Eclipse application launch tabs, then installs the array YkTab.add returns
 * for those tabs as this group's tabs.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.pde.ui.launcher.EclipseLauncherTabGroup;

public final class YkWorkbenchTabGroup extends EclipseLauncherTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    super.createTabs(dialog, mode);
    setTabs(YkTab.add(getTabs()));
  }

}
