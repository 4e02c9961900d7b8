/*
 * Plugs PROFILE_MODE, the profiler launch group and its own command id into the debug UI's
 * relaunch-last action; the label and description switch on whether context launching is enabled.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.debug.internal.ui.actions.ActionMessages;
import org.eclipse.debug.internal.ui.actions.RelaunchLastAction;
import org.eclipse.debug.internal.ui.contextlaunching.LaunchingResourceManager;

/**
 * Re-launches the most recent launch in profile mode.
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
    // With context launching on, the label comes from ProfileLastAction_1, otherwise from
    // ProfileLastAction_0; getDescription picks between _2 and _3 the same way.
    return LaunchingResourceManager.isContextLaunchEnabled()
      ? ActionMessages.ProfileLastAction_1
      : ActionMessages.ProfileLastAction_0;
  }
  
  @Override
  protected String getTooltipText() {
    // Empty, so this action supplies no tooltip text of its own.
    return "";
  }
  
  @Override
  protected String getCommandId() {
    return "com.alvero.eclipse34Plugin.commands.ProfileLast";
  }
  
  @Override
  protected String getDescription() {
    return LaunchingResourceManager.isContextLaunchEnabled()
      ? ActionMessages.ProfileLastAction_2
      : ActionMessages.ProfileLastAction_3;
  }
}
