package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.actions.AbstractLaunchHistoryAction;

/**
 * Main menu launch history action for the profiler launch group.
 */
public class ProfileHistoryMenuAction extends AbstractLaunchHistoryAction {
	
  /**
   * The history shown is the profiler launch group's.
   */
  public ProfileHistoryMenuAction() {
    super("com.alvero.profiler.launchGroup");
  }
}
