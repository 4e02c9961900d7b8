/*
 * Extends the PDE Eclipse application launcher so the value from Plugin.getVMParameter is the
 * first VM argument, and lets a launch proceed, always in run mode, only when
 * Plugin.canLaunchWithProfiler allows it.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.pde.ui.launcher.EclipseApplicationLaunchConfiguration;

public final class YkWorkbenchLaunchConfigurationDelegate extends EclipseApplicationLaunchConfiguration {
  public String[] getVMArguments(ILaunchConfiguration configuration) throws CoreException {
    String[] oldArguments = super.getVMArguments(configuration);

    ArrayList<String> newArgs = new ArrayList<String>();

    // The parameter is added as one whole array element ahead of the inherited ones, so super
    // arguments ["-Xms40m", "-Xmx512m"] become [P, "-Xms40m", "-Xmx512m"], and an empty array
    // becomes [P].
    newArgs.add(Plugin.getVMParameter(configuration, b.a.QUOTE_NOTHING));
    newArgs.addAll(Arrays.asList(oldArguments));

    return newArgs.toArray(new String[newArgs.size()]);
  }

  /**
   * The requested mode is replaced by RUN_MODE; if the check fails, nothing is launched.
   */
  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    if (Plugin.canLaunchWithProfiler(configuration)) {
      super.launch(configuration, ILaunchManager.RUN_MODE, launch, monitor);
    }
  }
}
