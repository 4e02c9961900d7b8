/*
 * Builds the inherited JUnit tabs, then installs the array that YkTab.add returns for them.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public final class YkJUnitTabGroup extends org.eclipse.jdt.internal.junit.launcher.JUnitTabGroup {

  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    super.createTabs(dialog, mode);

    // Only populated once super.createTabs has run.
    ILaunchConfigurationTab[] tabs = getTabs();

    tabs = YkTab.add(tabs);

    setTabs(tabs);
  }
}
