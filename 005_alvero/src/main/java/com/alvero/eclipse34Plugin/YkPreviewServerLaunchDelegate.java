/*
 * Runs preview-server launches under the profiler through the delegate registered for
 * org.eclipse.jst.server.preview.launchConfigurationType, found once by the constructor. Each
 * launch checks Plugin.canLaunchWithProfiler, prefixes the VM arguments with Plugin.getVMParameter
 * on a working copy and passes the copy on.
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
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public final class YkPreviewServerLaunchDelegate extends AbstractJavaLaunchConfigurationDelegate {
    /**
     * Found once in the constructor and reused by every launch; left null when the lookup throws.
     */
    private AbstractJavaLaunchConfigurationDelegate delegate;

    public YkPreviewServerLaunchDelegate() {
        LaunchManager launchManager = (LaunchManager) DebugPlugin.getDefault().getLaunchManager();

        try {
            ILaunchDelegate previewLaunchDelegate = launchManager.getLaunchDelegate("org.eclipse.jst.server.preview.launchConfigurationType");
            Object fakeDelegate =  previewLaunchDelegate.getDelegate();
            delegate = (AbstractJavaLaunchConfigurationDelegate) fakeDelegate;
        } catch (CoreException e) {
            // The failure is not rethrown: its message is passed to Plugin.if__2 and construction
            // completes.
            Plugin.if__2(e.getMessage());
        }
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        if (!Plugin.canLaunchWithProfiler(configuration)) {
            return;
        }
        // profiler options go in front of the configured VM arguments
        String vmargs = Plugin.getVMParameter(configuration, b.a.QUOTE_SPACES_ON_UNIX)
                + " " + configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
        // Only the unsaved working copy carries the new string, e.g. a profiler part P plus stored
        // -Xmx512m gives "P -Xmx512m", so the stored configuration is untouched; the delegate
        // always runs in RUN_MODE.
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmargs);
        delegate.launch(wc, ILaunchManager.RUN_MODE, launch, monitor);
    }
}
