/*
 * Keeps the parent group's local-server tabs for the requested mode, then swaps in the array
 * YkTab.add returns for them.
 */
package com.alvero.eclipse34Plugin;

import com.genuitec.eclipse.wdt.jsp.debug.MyEclipseLaunchConfigurationTabGroup;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;

public final class YkMyEclipseLocalServerTabGroup extends MyEclipseLaunchConfigurationTabGroup {
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		super.createTabs(dialog, mode);
		setTabs(YkTab.add(getTabs()));
	}
}
