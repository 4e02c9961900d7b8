package com.alvero.eclipsePlugin;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

/**
 * Opens the launch configuration dialog for the profile launch group.
 */
public class OpenProfileConfigurations extends OpenLaunchDialogAction {

  public OpenProfileConfigurations() {
    // The launch group id must match the one used by the other profile actions.
    super("com.alvero.profiler.launchGroup");
  }
}
