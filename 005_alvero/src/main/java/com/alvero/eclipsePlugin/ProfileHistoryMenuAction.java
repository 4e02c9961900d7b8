package com.alvero.eclipsePlugin;

import org.eclipse.debug.ui.actions.AbstractLaunchHistoryAction;

/**
 * Launch history menu for the profile launch group.
 */
public class ProfileHistoryMenuAction extends AbstractLaunchHistoryAction {
  public ProfileHistoryMenuAction() {
    // Shares the launch group id, so history is common with the toolbar and Profile Last actions.
    super("com.alvero.profiler.launchGroup");
  }
}
