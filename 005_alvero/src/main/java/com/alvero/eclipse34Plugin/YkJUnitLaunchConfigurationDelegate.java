/*
 * JUnit launch delegate that prepends the profiler VM parameter to the inherited VM arguments. It
 * launches in "run" mode only when Plugin.canLaunchWithProfiler accepts the configuration.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.junit.launcher.JUnitLaunchConfigurationDelegate;

public final class YkJUnitLaunchConfigurationDelegate extends JUnitLaunchConfigurationDelegate {
  public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
    // Uses QUOTE_SPACES_ON_UNIX and one separating space. "P" plus "-ea" gives "P -ea"; an empty
    // inherited string leaves "P ".
    return Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX) + " " + super.getVMArguments(configuration);
  }

  public void launch(ILaunchConfiguration configuration, String mode,
                     ILaunch launch, IProgressMonitor monitor) throws CoreException
  {
    // Rejected configurations return without launching.
    if (!Plugin.canLaunchWithProfiler(configuration)) {
      return;
    }

    // Always launches in "run", not the requested mode.
    super.launch(configuration, "run", launch, monitor);
  }
}
