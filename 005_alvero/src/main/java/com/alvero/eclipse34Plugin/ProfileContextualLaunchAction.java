package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.actions.ContextualLaunchAction;

/**
 * Contextual launch action for the profile mode.
 */
public class ProfileContextualLaunchAction extends ContextualLaunchAction {
  /**
   * Only shortcuts that support the profile mode are offered.
   */
  public ProfileContextualLaunchAction() {
    super(Plugin.PROFILE_MODE);
  }
}
