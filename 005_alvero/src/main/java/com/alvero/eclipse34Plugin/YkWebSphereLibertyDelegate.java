/*
 * Runs server launch configurations through the delegate registered for the configuration type
 * whose id is passed to getLaunchDelegate, putting the value from Plugin.getVMParameter ahead of
 * the configured VM arguments. The constructor looks the delegate up once; launch checks
 * Plugin.canLaunchWithProfiler, writes the combined arguments into a working copy and forwards it
 * in run mode.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public final class YkWebSphereLibertyDelegate extends LaunchConfigurationDelegate {

  /**
   * Assigned once in the constructor; when the lookup throws CoreException the message is passed
   * to Plugin.if__2 and the field keeps its default null.
   */
  private LaunchConfigurationDelegate delegate;

  public YkWebSphereLibertyDelegate() {
    try {
      LaunchManager launchManager = (LaunchManager) DebugPlugin.getDefault().getLaunchManager();
      this.delegate = (LaunchConfigurationDelegate) launchManager.getLaunchDelegate("com.ibm.ws.st.core.launchConfigurationType").getDelegate();
    } catch (CoreException e) {
      Plugin.if__2(e.getMessage());
    }
  }


  /**
   * The mode s is ignored and RUN_MODE is always used; a false result from the check ends the call
   * without launching.
   */
  public void launch(ILaunchConfiguration configuration, String s, ILaunch launch, IProgressMonitor iProgressMonitor) throws CoreException {
    if (!Plugin.canLaunchWithProfiler(configuration)) {
      return;
    }

    StringBuilder vmArgsString = new StringBuilder();

    vmArgsString.append(Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX));
    vmArgsString.append(" ");
    // For parameter P and stored arguments "-Xss1m" this builds "P -Xss1m"; with none stored the
    // empty default leaves a trailing space after P.
    vmArgsString.append(configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));

    // The working copy is not saved here, so the stored configuration keeps its own VM arguments.
    ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgsString.toString());

    this.delegate.launch(workingCopy, ILaunchManager.RUN_MODE, launch, iProgressMonitor);
  }
}
