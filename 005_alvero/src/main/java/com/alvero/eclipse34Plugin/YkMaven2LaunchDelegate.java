/*
 * Wraps the Java launch delegate registered under a Maven launch configuration type. The
 * constructor looks that delegate up once. launch checks Plugin.canLaunchWithProfiler, writes the
 * profiler parameter in front of the VM argument attribute of a working copy, and launches the
 * copy through the wrapped delegate in "run" mode. The other overrides forward each call unchanged
 * to the wrapped delegate, so the runner, main type, classpath, arguments and build decision all
 * come from it rather than from the inherited JavaLaunchDelegate code.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

public class YkMaven2LaunchDelegate extends JavaLaunchDelegate {
  /**
   * The wrapped delegate, shared by launch and every forwarding override; it stays null if the
   * constructor's lookup throws.
   */
  private JavaLaunchDelegate delegate;

  public YkMaven2LaunchDelegate() {
    LaunchManager launchManager = (LaunchManager)DebugPlugin.getDefault().getLaunchManager();
    try {
      ILaunchDelegate launchDelegate = launchManager.getLaunchDelegate("org.eclipse.m2e.Maven2LaunchConfigurationType");
      delegate = (JavaLaunchDelegate)launchDelegate.getDelegate();
    }
    catch (CoreException e) {
      // The failure message goes to Plugin.if__2, and the object is still constructed.
      Plugin.if__2(e.getMessage());
    }
  }

  public void launch(ILaunchConfiguration configuration,
                     String mode,
                     ILaunch launch,
                     IProgressMonitor monitor) throws CoreException
  {
    if (!Plugin.canLaunchWithProfiler(configuration)) {
      return;
    }
    // Profiler parameter, one space, then the stored VM arguments. "P" with "-Xmx1g" gives "P
    // -Xmx1g"; a missing attribute defaults to "", giving "P ".
    String vmArguments = Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX) +
                         " " +
                         configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    // The attribute is changed on an unsaved working copy, so the stored configuration is left as
    // it was.
    ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArguments);
    // Launches the working copy, not the original, so the altered attribute is what the wrapped
    // delegate reads; the mode is forced to "run".
    delegate.launch(workingCopy, "run", launch, monitor);
  }

  /**
   * Passes the mode through unchanged, unlike launch, which forces "run".
   */
  public IVMRunner getVMRunner(ILaunchConfiguration configuration, String mode) throws CoreException {
    return delegate.getVMRunner(configuration, mode);
  }

  public String getMainTypeName(ILaunchConfiguration configuration) throws CoreException {
    return delegate.getMainTypeName(configuration);
  }

  public String[] getClasspath(ILaunchConfiguration configuration) throws CoreException {
    return delegate.getClasspath(configuration);
  }

  public String getProgramArguments(ILaunchConfiguration configuration) throws CoreException {
    return delegate.getProgramArguments(configuration);
  }

  /**
   * Adds nothing itself; the profiler parameter reaches this result only when it is called with
   * the working copy prepared in launch.
   */
  public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
    return delegate.getVMArguments(configuration);
  }

  public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
    return delegate.buildForLaunch(configuration, mode, monitor);
  }
}
