/*
 * Relaunch-last action bound to the profiler launch mode and launch group. It takes its label and
 * description from the debug UI's message strings.
 */
package com.alvero.eclipsePlugin;

import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.debug.internal.ui.contextlaunching.LaunchingResourceManager;
import org.eclipse.debug.ui.actions.RelaunchLastAction;

/**
 * Relaunches the most recent launch of the profile launch group.
 */
public class ProfileLastAction extends RelaunchLastAction {
  @Override
  public String getMode() {
    return Plugin.PROFILE_MODE;
  }

  @Override
  public String getLaunchGroupId() {
    return "com.alvero.profiler.launchGroup";
  }

  @Override
  protected String getText() {
    // The label and the description both switch with the context-launching preference, which is
    // read again each time the text is requested.
    if (LaunchingResourceManager.isContextLaunchEnabled()) {
      return ActionMessages.ProfileLastAction_1;
    } else {
      return ActionMessages.ProfileLastAction_0;
    }
  }

  @Override
  protected String getTooltipText() {
    return "";
  }

  @Override
  protected String getCommandId() {
    return "com.alvero.eclipsePlugin.commands.ProfileLast";
  }

  protected String getDescription() {
    if (LaunchingResourceManager.isContextLaunchEnabled())
      return ActionMessages.ProfileLastAction_2;
    else
      return ActionMessages.ProfileLastAction_3;
  }
}
