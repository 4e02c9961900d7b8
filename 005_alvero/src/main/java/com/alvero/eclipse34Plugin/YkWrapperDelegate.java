/*
 * Wraps another launch delegate, created from the extension's "type" attribute. It forwards
 * launches to that delegate with the profiler VM parameter placed in front of the configured VM
 * arguments. setInitializationData must run before launch, since it creates the delegate.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Used to wrap real extension point delegates.
 * Before calling real delegate it modifies VM arguments by prepending the profiler VM parameter.
 * <p/>
 * Modifications are only performed when the profiling is enabled for launch configuration.
 */

public final class YkWrapperDelegate extends LaunchConfigurationDelegate implements IExecutableExtension {
  private LaunchConfigurationDelegate delegate;

  public void setInitializationData(IConfigurationElement config,
                                    String propertyName,
                                    Object data)
      throws CoreException {

    delegate = (LaunchConfigurationDelegate)Plugin.createDelegate(config.getAttribute("type"));    
  }

  @Override
  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch,
                     IProgressMonitor monitor) throws CoreException {
    // When profiling is not enabled for the configuration, the method returns without calling the
    // wrapped delegate.
    if (!Plugin.isProfilingEnabled(configuration))
      return;

    // Example: VM parameter P with configured arguments "-Xmx512m" gives "P -Xmx512m". With no
    // configured arguments, the result is P followed by a space.
    final String vmParameter =
      Plugin.getVmParameter(configuration) +
      " " +
      configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");


    // The new arguments go into a working copy that is not saved here, so the stored configuration
    // keeps its own arguments. The delegate is launched in "run" mode whatever mode was requested.
    ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
    
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmParameter);
    
    delegate.launch(wc, "run", launch, monitor);
  }
}
