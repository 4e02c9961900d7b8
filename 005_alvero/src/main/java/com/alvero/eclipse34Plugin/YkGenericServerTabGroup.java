/*
 * Builds the inherited generic server tabs, then installs the array that YkTab.add returns for
 * them.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jst.server.generic.ui.internal.GenericLaunchConfigurationTabGroup;

public final class YkGenericServerTabGroup extends GenericLaunchConfigurationTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    super.createTabs(dialog, mode);

    // Valid only after super.createTabs has populated the group.
    ILaunchConfigurationTab[] tabs = getTabs();

    tabs = YkTab.add(tabs);

    setTabs(tabs);
  }
}
