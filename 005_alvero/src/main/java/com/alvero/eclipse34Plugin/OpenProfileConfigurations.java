package com.alvero.eclipse34Plugin;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

/**
 * Action that shows the <b>New Configuration</b> Page of the Profile Dialog.
 */
public class OpenProfileConfigurations extends OpenLaunchDialogAction {

  /**
   * Constructs a new Open-Profile-Configurations action.
   */
  public OpenProfileConfigurations() {
    // The launch group id must match the profiler launch group declared for this plugin; the other
    // actions use the same id.
    super("com.alvero.profiler.launchGroup");
  }
}
