/*
 * Wraps the launch delegate of the configuration type named by the extension's "type" attribute,
 * created in setInitializationData. launch checks Plugin.canLaunch and prepends the profiler VM
 * parameter to the configuration's stored VM arguments on an unsaved working copy. It then runs
 * the wrapped delegate in RUN_MODE and ignores the requested mode. The other public methods
 * forward to the wrapped delegate unchanged.
 */
package com.alvero.eclipse34Plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Maven launch delegate that prepends the profiler VM parameters and runs the wrapped delegate.
 */
public class YkMavenLaunchDelegate extends JavaLaunchDelegate implements IExecutableExtension {
  
  /**
   * Null until setInitializationData runs; launch and every forwarding method dereference it.
   */
  private JavaLaunchDelegate delegate;
  
  public void setInitializationData(final IConfigurationElement config, final String propertyName, final Object data) throws CoreException {
    delegate = Plugin.createDelegate(config.getAttribute("type"));
  }

  /* (non-Javadoc)
   * 
   * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String,
   *      org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)
   */
  public void launch(
    final ILaunchConfiguration configuration, final String __, final ILaunch launch, final IProgressMonitor monitor
  ) throws CoreException {
    if (!Plugin.canLaunch(configuration)) return;
    // Example: parameter P and stored VM arguments "-ea" give "P -ea" in the working copy's VM
    // arguments attribute.
    final String vmOptions =
      Plugin.getVmParameter(configuration) + " " +
      configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    final ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmOptions);
    // The wrapped delegate receives the working copy, not the original configuration, so it sees
    // the combined arguments.
    delegate.launch(workingCopy, ILaunchManager.RUN_MODE, launch, monitor);
  }

  public IVMRunner getVMRunner(final ILaunchConfiguration configuration, final String mode) throws CoreException {
    return delegate.getVMRunner(configuration, mode);
  }

  public String getMainTypeName(final ILaunchConfiguration configuration) throws CoreException {
    return delegate.getMainTypeName(configuration);
  }

  public String[] getClasspath(final ILaunchConfiguration configuration) throws CoreException {
    return delegate.getClasspath(configuration);
  }

  public String getProgramArguments(final ILaunchConfiguration configuration) throws CoreException {
    return delegate.getProgramArguments(configuration);
  }
  
  public String getVMArguments(final ILaunchConfiguration configuration) throws CoreException {
    // Returns the wrapped delegate's VM arguments for the given configuration with no profiler
    // parameter added; the parameter reaches a launch only through the working copy built in
    // launch.
    return delegate.getVMArguments(configuration);
  }
  
  public boolean buildForLaunch(final ILaunchConfiguration configuration, final String mode, final IProgressMonitor monitor) throws CoreException {
    return delegate.buildForLaunch(configuration, mode, monitor);
  }
}
