/*
 * Task-context PDE JUnit launches with profiler options: launch gates on
 * Plugin.canLaunchWithProfiler and forces "run", getVMArguments prefixes Plugin.getVMParameter
 * called with b.a.QUOTE_SPACES_ON_UNIX, and collectExecutionArguments appends
 * Plugin.getVMParameter called with b.a.QUOTE_NOTHING.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.mylyn.internal.pde.ui.junit.TaskContextPdeJUnitLaunchConfiguration;

public final class YkTaskContextPdeJUnitLaunchConfigurationDelegate extends TaskContextPdeJUnitLaunchConfiguration {
    @Override
    public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        return Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX)
                + " " + super.getVMArguments(configuration);
    }

    @Override
    protected void collectExecutionArguments(ILaunchConfiguration configuration, List vmArguments, List programArguments) throws CoreException {
        // The superclass fills both lists first, so the profiler parameter becomes the last VM
        // argument.
        super.collectExecutionArguments(configuration, vmArguments, programArguments);
        vmArguments.add(Plugin.getVMParameter(configuration, b.a.QUOTE_NOTHING));
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // When the check fails, nothing is launched.
        if (Plugin.canLaunchWithProfiler(configuration)) {
            super.launch(configuration, "run", launch, monitor);
        }
    }
}
