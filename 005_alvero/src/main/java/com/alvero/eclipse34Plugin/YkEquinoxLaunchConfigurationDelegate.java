/*
 * Equinox launch delegate that puts the string from Plugin.getVMParameter in front of the
 * inherited VM arguments. It launches only when Plugin.canLaunchWithProfiler accepts the
 * configuration, and it always launches in "run" mode, whatever mode the caller asked for.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.ui.launcher.EquinoxLaunchConfiguration;

public final class YkEquinoxLaunchConfigurationDelegate extends EquinoxLaunchConfiguration {
  public YkEquinoxLaunchConfigurationDelegate() {
  }

  /**
   * Builds a new array with the profiler parameter as element 0, followed by every inherited
   * argument in its original order. For example, inherited {"-Xmx512m"} becomes {parameter,
   * "-Xmx512m"}. The parameter is one element built with QUOTE_NOTHING.
   */
  public String[] getVMArguments(ILaunchConfiguration configuration) throws CoreException {
    String[] strings = super.getVMArguments(configuration);
    List result = new ArrayList();

    result.add(Plugin.getVMParameter(configuration, b.a.QUOTE_NOTHING));

    result.addAll(Arrays.asList(strings));
    return (String[])result.toArray(new String[result.size()]);
  }

  public void launch(ILaunchConfiguration configuration, String mode,
                     ILaunch launch, IProgressMonitor monitor) throws CoreException
  {
    // Returning here skips super.launch entirely, so no process is started for a rejected
    // configuration.
    if (!Plugin.canLaunchWithProfiler(configuration)) {
      return;
    }

    // The incoming mode is ignored; "run" is always passed on.
    super.launch(configuration, "run", launch, monitor);
  }

}
