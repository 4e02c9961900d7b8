/*
 * Builds the inherited Tomcat launch tabs, then installs the array YkTab.add returns for those
 * tabs as this group's tabs.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jst.server.tomcat.ui.internal.TomcatLaunchConfigurationTabGroup;

public final class YkTomcatServerTabGroup extends TomcatLaunchConfigurationTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    super.createTabs(dialog, mode);
    setTabs(YkTab.add(getTabs()));
  }
}
