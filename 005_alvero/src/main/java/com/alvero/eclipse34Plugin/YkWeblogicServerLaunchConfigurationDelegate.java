/*
 * Launches a server configuration with the profiler by putting the plugin's VM parameter in front
 * of the JAVA_OPTIONS environment variable of a working copy. It then launches, in the requested
 * mode, the delegate that setInitializationData created for the declared "type".
 */
package com.alvero.eclipse34Plugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public final class YkWeblogicServerLaunchConfigurationDelegate extends LaunchConfigurationDelegate implements IExecutableExtension {
  private LaunchConfigurationDelegate delegate;

  public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException {
    delegate = (LaunchConfigurationDelegate) Plugin.createLaunchDelegate(cfig.getAttribute("type"));
  }

  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    // When Plugin.canLaunch refuses, nothing is launched.
    if (!Plugin.canLaunch(configuration)) {
      return;
    }

    ILaunchConfigurationWorkingCopy configurationCopy = configuration.getWorkingCopy();
    Map environment = configuration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
    Object javaOpt = environment.get("JAVA_OPTIONS");
    environment.put("JAVA_OPTIONS", Plugin.getVmParameter(configuration) + " " + (javaOpt != null ? String.valueOf(javaOpt) : ""));
    // The working copy receives the updated environment and is passed to the delegate without
    // being saved.
    configurationCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environment);

    delegate.launch(configurationCopy, mode, launch, monitor);
  }
}
