package com.alvero.eclipsePlugin;

import org.eclipse.debug.ui.actions.AbstractLaunchToolbarAction;

/**
 * Toolbar action for the profile launch group.
 */
public class ProfileToolbarAction extends AbstractLaunchToolbarAction {

  public ProfileToolbarAction() {
    // Same launch group id as the history menu, so both show the same launches.
    super("com.alvero.profiler.launchGroup");
  }
}
