/*
 * Extends the Tomcat launch delegate so the value from Plugin.getVMParameter comes before the
 * superclass's VM arguments, and so a launch goes ahead only when Plugin.canLaunchWithProfiler
 * allows it, always in run mode.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jst.server.tomcat.core.internal.TomcatLaunchConfigurationDelegate;

public final class YkTomcatServerLaunchConfigurationDelegate extends TomcatLaunchConfigurationDelegate {
  public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
    StringBuilder vmArgsString = new StringBuilder();
    vmArgsString.append(Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX));
    // A single space joins the two parts, so parameter P and inherited "-Xmx256m" give "P
    // -Xmx256m".
    vmArgsString.append(" ");
    vmArgsString.append(super.getVMArguments(configuration));

    return vmArgsString.toString();
  }

  /**
   * The requested mode is dropped in favour of RUN_MODE; a false check returns without launching.
   */
  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    if (Plugin.canLaunchWithProfiler(configuration)) {
      super.launch(configuration, ILaunchManager.RUN_MODE, launch, monitor);
    }
  }

}
