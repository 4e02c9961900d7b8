/*
 * Wraps the launch delegate registered under a Groovy script configuration type. The constructor
 * looks that delegate up once through the launch manager. launch checks
 * Plugin.canLaunchWithProfiler, then builds a working copy whose VM argument attribute has the
 * profiler parameter prepended. It hands that copy to the wrapped delegate in "run" mode.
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
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public final class YkGroovyScriptDelegate extends LaunchConfigurationDelegate {
  /**
   * The wrapped delegate; it stays null if the lookup in the constructor throws.
   */
  private LaunchConfigurationDelegate delegate;

  public YkGroovyScriptDelegate() {
    final LaunchManager launchManager = (LaunchManager)DebugPlugin.getDefault().getLaunchManager();
    try {
      final ILaunchDelegate launchDelegate = launchManager.getLaunchDelegate("org.codehaus.groovy.eclipse.groovyScriptLaunchConfiguration");
      delegate = (LaunchConfigurationDelegate)launchDelegate.getDelegate();
    }
    catch (CoreException e) {
      // On lookup failure, the message goes to Plugin.if__2 and construction still completes.
      Plugin.if__2(e.getMessage());
    }
  }

  public void launch(ILaunchConfiguration configuration, String mode,
                     ILaunch launch, IProgressMonitor monitor) throws CoreException
  {
    if (!Plugin.canLaunchWithProfiler(configuration)) {
      return;
    }

    // Prepends the parameter to the stored VM arguments with one space. A parameter "P" and stored
    // "-Xmx1g" give "P -Xmx1g"; a missing attribute defaults to "", giving "P ".
    String vmArguments = Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX) + " " + configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    // The change is made on a working copy that is never saved here, so the stored configuration
    // keeps its original VM arguments.
    ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArguments);

    // The working copy is passed instead of the original, so the wrapped delegate sees the altered
    // attribute; the mode is forced to "run".
    delegate.launch(workingCopy, "run", launch, monitor);
  }
}
