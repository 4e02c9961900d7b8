/*
 * Profiled launch path for scala.interpreter configurations, built on the delegate Eclipse
 * registers under that id and fetched once when the object is constructed. Accepted configurations
 * get Plugin.getVMParameter placed ahead of their VM arguments in a working copy, and the wrapped
 * delegate runs that copy in run mode.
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
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public final class YkScalaInterpreterDelegate extends LaunchConfigurationDelegate {

    /**
     * Assigned only in the constructor; remains null when the lookup throws.
     */
    private LaunchConfigurationDelegate delegate;

    public YkScalaInterpreterDelegate() {
        final LaunchManager launchManager = (LaunchManager) DebugPlugin.getDefault().getLaunchManager();
        try {
            final ILaunchDelegate launchDelegate = launchManager.getLaunchDelegate("scala.interpreter");
            this.delegate = (LaunchConfigurationDelegate) launchDelegate.getDelegate();
        } catch (CoreException e) {
            // Lookup errors are reported by message through Plugin.if__2 and not rethrown.
            Plugin.if__2(e.getMessage());
        }
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        if (!Plugin.canLaunchWithProfiler(configuration)) {
            return;
        }
        String vmargs = Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX)
                + " " + configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        // Working copy only: the saved configuration keeps its own VM arguments, so the prefix is
        // added afresh on every launch.
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmargs);
        delegate.launch(wc, ILaunchManager.RUN_MODE, launch, monitor);
    }
}
