/*
 * Wraps the launch delegate of the configuration type named by the extension's "type" attribute,
 * which setInitializationData creates through Plugin.createDelegate and which every method needs.
 * The getters forward to it, except getVMArguments, which puts the profiler VM parameter in front.
 * launch checks Plugin.canLaunch and lets the wrapped delegate run its own launch against a
 * monitor that reports cancellation. It then runs JavaLaunchDelegate.launch, which reads the VM
 * arguments and other settings through this class's getters.
 */
package com.alvero.eclipse34Plugin;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Bndtools launch delegate that prepends the profiler VM parameters to the wrapped delegate's VM arguments.
 */
public final class YkBndToolsDelegate extends JavaLaunchDelegate implements IExecutableExtension {
  
  /**
   * Null until setInitializationData runs; any call made before that fails with a
   * NullPointerException.
   */
  private JavaLaunchDelegate delegate;
  
  public void setInitializationData(final IConfigurationElement config, final String propertyName, final Object data) throws CoreException {
    delegate = Plugin.createDelegate(config.getAttribute("type"));
  }
  
  public boolean buildForLaunch(final ILaunchConfiguration configuration, final String mode, final IProgressMonitor monitor) throws CoreException {
    return delegate.buildForLaunch(configuration, mode, monitor);
  }
  
  public boolean finalLaunchCheck(
    final ILaunchConfiguration configuration, final String mode, final IProgressMonitor monitor
  ) throws CoreException {
    return delegate.finalLaunchCheck(configuration, mode, monitor);
  }
  
  public String[] getClasspath(final ILaunchConfiguration configuration) throws CoreException {
    return delegate.getClasspath(configuration);
  }
  
  public String getMainTypeName(final ILaunchConfiguration configuration) throws CoreException {
    return delegate.getMainTypeName(configuration);
  }

  public File verifyWorkingDirectory(final ILaunchConfiguration configuration) throws CoreException {
    return delegate.verifyWorkingDirectory(configuration);
  }

  public String getProgramArguments(final ILaunchConfiguration configuration) throws CoreException {
    return delegate.getProgramArguments(configuration);
  }
  
  public ILaunch getLaunch(final ILaunchConfiguration configuration, final String mode) throws CoreException {
    return delegate.getLaunch(configuration, mode);
  }
  
  public String getVMArguments(final ILaunchConfiguration configuration) throws CoreException {
    // Example: profiler parameter P and wrapped arguments "-Xmx1g" give "P -Xmx1g"; an empty
    // wrapped result still leaves a trailing space after P.
    return Plugin.getVmParameter(configuration) + " " + delegate.getVMArguments(configuration);
  }

  /* (non-Javadoc)
   * 
   * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String,
   *      org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)
   */
  public void launch(
    final ILaunchConfiguration configuration, final String mode, final ILaunch launch, final IProgressMonitor __
  ) throws CoreException {
    // The requested mode is ignored and both launches below run in RUN_MODE; when canLaunch
    // returns false, the error has already been shown and nothing is launched.
    if (!Plugin.canLaunch(configuration)) return;
    // Already-cancelled monitor for the wrapped delegate's launch
    final IProgressMonitor monitor = new IProgressMonitor() {
      public void beginTask(final String name, final int totalWork) {}
      public void done() {}
      public void internalWorked(final double work) {}
      public boolean isCanceled() { return true; }
      public void setCanceled(final boolean value) {}
      public void setTaskName(final String name) {}
      public void subTask(final String name) {}
      public void worked(final int work) {}
    };
    // Every isCanceled check made by the wrapped launch returns true; whatever it does before its
    // first check still runs.
    delegate.launch(configuration, ILaunchManager.RUN_MODE, launch, monitor);
    // The inherited launch starts the VM with the caller's monitor and calls back into the
    // overrides above, which is how the profiler parameter reaches the command line.
    super.launch(configuration, ILaunchManager.RUN_MODE, launch, __);
  }
}
