/*
 * Task-context JUnit launches with profiler options: getVMArguments puts Plugin.getVMParameter
 * ahead of the superclass's arguments, and launch only proceeds when Plugin.canLaunchWithProfiler
 * agrees.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.c.b;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.mylyn.internal.java.ui.junit.TaskContextJUnitLaunchConfiguration;

public final class YkTaskContextJUnitLaunchConfigurationDelegate extends TaskContextJUnitLaunchConfiguration {
    @Override
    public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        return Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX)
                + " " + super.getVMArguments(configuration);
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // A rejected configuration returns without launching; an accepted one always runs in "run"
        // mode, whatever mode was requested.
        if (Plugin.canLaunchWithProfiler(configuration)) {
            super.launch(configuration, "run", launch, monitor);
        }
    }
}
