package com.alvero.eclipsePlugin;

import org.eclipse.debug.ui.actions.LaunchShortcutsAction;

/**
 * Launch shortcuts for the profile launch group.
 */
public class ProfileAsAction extends LaunchShortcutsAction {
  public ProfileAsAction() {
    // Uses the same launch group id as the other profile actions.
    super("com.alvero.profiler.launchGroup");
  }
}
