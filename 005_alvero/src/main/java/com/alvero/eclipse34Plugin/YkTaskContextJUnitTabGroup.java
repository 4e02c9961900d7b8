/*
 * Lets the parent task-context JUnit group create its tabs for the requested mode, then installs
 * the array YkTab.add returns for them.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.mylyn.internal.java.ui.junit.TaskContextJUnitTabGroup;

public final class YkTaskContextJUnitTabGroup extends TaskContextJUnitTabGroup {
    @Override
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        super.createTabs(dialog, mode);
        setTabs(YkTab.add(getTabs()));
    }
}
