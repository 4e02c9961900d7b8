package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.actions.AbstractLaunchToolbarAction;

/**
 * This class provides the action used to show a menu
 * of supported launch locations in the toolbar.
 */
public class ProfileToolbarAction extends AbstractLaunchToolbarAction {

	/**
	 * The toolbar drop-down lists launches of the profiler launch group.
	 */
	public ProfileToolbarAction() {
		super("com.alvero.profiler.launchGroup");
	}
	
}
