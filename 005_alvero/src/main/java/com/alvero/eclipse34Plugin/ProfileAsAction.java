package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.actions.LaunchShortcutsAction;

/**
 * This class provides the action used to show a menu
 * of supported launch locations.
 */
public class ProfileAsAction extends LaunchShortcutsAction {
  
  /**
   * Uses the profiler launch group, so the menu lists shortcuts for that group only.
   */
  public ProfileAsAction() {
    super("com.alvero.profiler.launchGroup");
  }
}
