/*
 * Plug-in JUnit launch delegate that adds the profiler parameter in two places: prepended to the
 * VM argument string and appended to the collected VM argument list. The string form is built with
 * QUOTE_SPACES_ON_UNIX, and the list element with QUOTE_NOTHING. launch proceeds in "run" mode
 * only when Plugin.canLaunchWithProfiler accepts the configuration.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.ui.launcher.JUnitLaunchConfigurationDelegate;

/**
 * Adds the profiler VM parameter both to the VM arguments string and to the
 * collected VM execution arguments.
 */
public final class YkJUnitPluginLaunchConfigurationDelegate extends JUnitLaunchConfigurationDelegate {
  public YkJUnitPluginLaunchConfigurationDelegate() {
  }

  public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
    // Parameter and inherited string are joined by a single space; "P" with "-Xmx1g" gives "P
    // -Xmx1g".
    return Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX) + " " + super.getVMArguments(configuration);
  }

  protected void collectExecutionArguments(ILaunchConfiguration configuration,
                                           List vmArguments,
                                           List programArguments) throws CoreException
  {
    // super runs first, so vmArguments already holds the inherited entries and the parameter lands
    // after them as one unsplit element.
    super.collectExecutionArguments(configuration, vmArguments, programArguments);
    vmArguments.add(Plugin.getVMParameter(configuration, b.a.QUOTE_NOTHING));
  }

  public void launch(ILaunchConfiguration configuration, String mode,
                     ILaunch launch, IProgressMonitor monitor) throws CoreException
  {
    // A rejected configuration is not launched and no exception is thrown.
    if (!Plugin.canLaunchWithProfiler(configuration)) {
      return;
    }

    // The mode argument is replaced by "run".
    super.launch(configuration, "run", launch, monitor);
  }
}
