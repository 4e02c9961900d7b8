package com.alvero.eclipsePlugin;

import org.eclipse.debug.ui.actions.ContextualLaunchAction;

/**
 * Contextual launch action for the profile mode.
 */
public class ProfileContextualLaunchAction extends ContextualLaunchAction {
  public ProfileContextualLaunchAction() {
    // Contextual launches use the profile mode rather than a launch group id.
    super(Plugin.PROFILE_MODE);
  }
}
