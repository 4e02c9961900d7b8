/*
 * Builds the inherited task-context PDE JUnit launch tabs, then installs the array YkTab.add
 * returns for those tabs as this group's tabs.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.mylyn.internal.pde.ui.junit.TaskContextPdeJUnitTabGroup;

public final class YkTaskContextPdeJUnitTabGroup extends TaskContextPdeJUnitTabGroup {
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
    super.createTabs(dialog, mode);
    setTabs(YkTab.add(getTabs()));
  }
}
