/*
 * Launch delegate that hands Run on Server launches to another delegate in profile mode, but only
 * after checking that this plugin's profiler is the one selected in the server tooling
 * preferences. The wrapped delegate is created from the type attribute of the extension
 * declaration, so setInitializationData must run before launch.
 */
package com.alvero.eclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public final class YkRunOnServerLaunchConfigurationDelegate extends LaunchConfigurationDelegate
        implements IExecutableExtension {

    private LaunchConfigurationDelegate delegate;

    @Override
    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException {
        String delegateType = cfig.getAttribute("type");
        delegate = (LaunchConfigurationDelegate) Plugin.createDelegate(delegateType);
    }

    @Override
    public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        if (!Plugin.canLaunch(config))
            return;

        IPreferencesService prefs = Platform.getPreferencesService();
        // Reads the profiler chosen in the server core preferences from the default scopes,
        // returning null when none is set.
        String serverId = prefs.getString("org.eclipse.jst.server.core.internal.profilers", "selected-profiler", null, null);
        if (!"com.alvero.profiler.YkServerProfilerDelegate".equals(serverId)) {
            Plugin.showError(
                    "To use Acme Java Profiler\nselect it in Window | Preferences | Server | Profilers");
            return;
        }

        // Whatever mode was requested, the wrapped delegate is launched in profile mode on a
        // working copy of the configuration.
        delegate.launch(config.getWorkingCopy(), ILaunchManager.PROFILE_MODE, launch, monitor);
    }
}
