/*
 * Runs a MyEclipse run-on-server configuration so that the target server runs with the AlveRo VM
 * parameter. After checking the project and server attributes, launch does one of three things. It
 * starts the server through createLaunch when the server is absent from EASIECore's server launch
 * map. It reuses the running server when that server is marked "yourkitprofile" and restart is
 * off. Otherwise it shuts the server down, waits, and starts it through createLaunch. It then runs
 * the genuitec run-on-server delegate in run mode. Afterwards it removes the launch, configuration
 * and map entry that it created itself. isLaunched reads that shared map, createLaunch adds to it,
 * and launch removes from it.
 */
package com.alvero.eclipsePlugin;

import com.genuitec.eclipse.ast.deploy.core.DeploymentCore;
import com.genuitec.eclipse.ast.deploy.core.Messages;
import com.genuitec.eclipse.easie.core.EASIECore;
import com.genuitec.eclipse.easie.core.IAppServer;
import com.alvero.util.Utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Runs a MyEclipse run-on-server launch against a server started with the AlveRo VM arguments,
 * reusing a running server only if it is already profiled.
 */
public class YkMyEclipseRunOnServerDelegate implements ILaunchConfigurationDelegate
{
  @Override
  public void launch(final ILaunchConfiguration configuration, String mode, ILaunch launch,
      IProgressMonitor monitor) throws CoreException
  {
    if (!Plugin.canLaunch(configuration)) {
      return;
    }

    if (isBlank(configuration.getAttribute("runonserver.project", (String) null))) {
      Plugin.showError(Messages.RunOnServerLaunchConfigurationDelegate_error_no_project);
      return;
    }

    String serverId = configuration.getAttribute("runonserver.server", (String) null);
    if (isBlank(serverId)) {
      Plugin.showError(Messages.RunOnServerLaunchConfigurationDelegate_error_no_server);
      return;
    }

    final boolean restartServer =
      configuration.getAttribute("runoserver.restart", true);

    Launch ourServerLaunch = null;

    IAppServer server = EASIECore.getDefault().getServer(serverId);
    if (!isLaunched(server)) {
      ourServerLaunch = createLaunch(server, configuration, monitor);
    } else {
      Launch serverLaunch = (Launch) EASIECore.getDefault().getServerLaunchMap().get(server);
      // createLaunch writes this marker, so true means the running server was started here with
      // the AlveRo arguments.
      boolean ourProfiled = serverLaunch != null && serverLaunch.getLaunchConfiguration().getAttribute("yourkitprofile", false);
      // With the server running, profiled and restart false, nothing is restarted and
      // ourServerLaunch stays null, so the cleanup below is skipped; every other combination
      // restarts the server.
      if (!ourProfiled || restartServer) {
        server.shutdown();
        // Polls every 100 ms with no timeout until the server's entry leaves the launch map.
        while (isLaunched(server)) {
          // wait for the server to stop
          Utils.sleepQuietly(100);
        }
        ourServerLaunch = createLaunch(server, configuration, monitor);
      }
    }

    final ILaunchConfigurationDelegate evtRunOnServer =
      Plugin.createDelegate("com.genuitec.eclipse.ast.deploy.core.runonserver");

    final ILaunchConfigurationWorkingCopy updatedConfig = configuration.getWorkingCopy();
    // Restarting was already decided above, so the delegate is given a copy with restart turned
    // off.
    updatedConfig.setAttribute("runoserver.restart", false);
    evtRunOnServer.launch(updatedConfig, ILaunchManager.RUN_MODE, launch, monitor);

    // Only a launch this method registered is cleaned up, and cleanup failures are logged rather
    // than thrown, so monitor.done still runs.
    if (ourServerLaunch != null) {
      try {
        DebugPlugin.getDefault().getLaunchManager().removeLaunch(ourServerLaunch);
        ourServerLaunch.getLaunchConfiguration().delete();
        EASIECore.getDefault().getServerLaunchMap().remove(server);
      } catch (Exception e) {
        DeploymentCore.getDefault().log(e);
      }
    }
    monitor.done();
  }

  /**
   * Registers a new Launch in the map only when the server has no entry there, and returns null
   * otherwise, in which case launch skips cleanup.
   */
  private static Launch createLaunch(IAppServer server, final ILaunchConfiguration configuration,
      final IProgressMonitor monitor) throws CoreException
  {
    ILaunchConfigurationWorkingCopy launchConfig;
    try {
      launchConfig = server.createLaunchConfiguration();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    Launch ourServerLaunch = null;
    if (EASIECore.getDefault().getServerLaunchMap().get(server) == null) {
      ourServerLaunch = new Launch(launchConfig, ILaunchManager.RUN_MODE, null);
      EASIECore.getDefault().getServerLaunchMap().put(server, ourServerLaunch);
    }

    // For a Glassfish2Server with existing arguments "-Xmx512m", the result is the AlveRo
    // parameter, then the QuickStartup flag, then "-Xmx512m"; with no existing arguments a
    // trailing space remains.
    StringBuilder s = new StringBuilder();
    s.append(Plugin.getVmParameter(configuration));
    if ("Glassfish2Server".equals(server.getId())) {
      s.append(" -Dcom.sun.enterprise.server.ss.ASQuickStartup=false");
    }
    // keep the VM arguments already set in the server launch configuration
    s.append(' ');
    s.append(launchConfig.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));

    launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, s.toString());
    // Values already present in the server's configuration are kept; only missing ones get these
    // defaults.
    setAttributeIfAbsent(launchConfig, "SERVER_TYPE_ID", server.getId());
    setAttributeIfAbsent(launchConfig, "LAUNCH_IS_TEMPORARY", "false");
    setAttributeIfAbsent(launchConfig, "LAUNCH_IS_SHUTDOWN", "false");

    // mark the launch as profiled by AlveRo
    launchConfig.setAttribute("yourkitprofile", true);

    // The server is launched in run mode; profiling comes from the VM arguments, not from a
    // profile launch mode.
    launchConfig.launch(ILaunchManager.RUN_MODE, monitor);
    return ourServerLaunch;
  }

  private static void setAttributeIfAbsent(final ILaunchConfigurationWorkingCopy launchConfig,
      String attr, String value) throws CoreException
  {
    if (launchConfig.getAttribute(attr, (String) null) == null) {
      launchConfig.setAttribute(attr, value);
    }
  }

  private static boolean isLaunched(IAppServer server) {
    return EASIECore.getDefault().getServerLaunchMap().containsKey(server);
  }

  private static boolean isBlank(String str) {
    // A string of only whitespace also counts as blank.
    return str == null || str.trim().isEmpty();
  }

}
