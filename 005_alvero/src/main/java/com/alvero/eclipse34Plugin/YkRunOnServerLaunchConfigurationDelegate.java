/*
 * Launches a server configuration under the profiler by making it the selected server profiler and
 * then handing the launch to a delegate created for the "type" attribute of the extension
 * declaration. setInitializationData must run before launch, because launch uses the delegate it
 * sets.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.osgi.service.prefs.Preferences;

public final class YkRunOnServerLaunchConfigurationDelegate extends LaunchConfigurationDelegate implements IExecutableExtension {
  private LaunchConfigurationDelegate delegate;

  public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException {
    delegate = (LaunchConfigurationDelegate) Plugin.createLaunchDelegate(cfig.getAttribute("type"));
  }

  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    // When Plugin.canLaunch refuses, nothing is launched.
    if (!Plugin.canLaunch(configuration)) {
      return;
    }

    final String profilerID = "com.alvero.profiler.YkServerProfilerDelegate";
    Preferences prefs = null;
    // Failures while writing or flushing the preference are swallowed; the read-back below decides
    // whether to go on.
    try {
      prefs =  new InstanceScope().getNode("org.eclipse.jst.server.core.internal.profilers");
      prefs.put("selected-profiler", profilerID);
      prefs.flush();
    } catch (Exception e) {
      // ignore
    }

    // The effective value is read back instead of trusting the write, so a failed write ends in a
    // message rather than an unprofiled launch.
    String activeProfilerId = Platform.getPreferencesService().getString(
              "org.eclipse.jst.server.core.internal.profilers", "selected-profiler", null, null);

    if (!profilerID.equals(activeProfilerId)) {
      Plugin.showMessage("To use AlveRo Java Profiler\nselect it in Window | Preferences | Server | Profilers");
      return;
    }

    ILaunchConfigurationWorkingCopy configurationCopy = configuration.getWorkingCopy();
    // Whatever mode was requested, the delegate is launched in PROFILE_MODE on a working copy of
    // the configuration.
    delegate.launch(configurationCopy, ILaunchManager.PROFILE_MODE, launch, monitor);
  }
}
