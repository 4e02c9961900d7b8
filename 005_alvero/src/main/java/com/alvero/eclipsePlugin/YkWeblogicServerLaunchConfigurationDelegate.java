/*
 * Launch delegate that wraps the delegate built for another configuration type and puts the
 * plugin's VM parameter in front of the JAVA_OPTIONS environment variable before launching.
 * Nothing is launched when Plugin.canLaunch rejects the configuration. The updated environment is
 * written into a working copy, and that copy is what the wrapped delegate launches, in the
 * requested mode.
 */
package com.alvero.eclipsePlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

@SuppressWarnings("UnusedParameters")
public final class YkWeblogicServerLaunchConfigurationDelegate extends LaunchConfigurationDelegate implements IExecutableExtension {
    private LaunchConfigurationDelegate delegate;

    @Override
    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException {
        // The wrapped delegate is chosen by the "type" attribute of this extension's declaration.
        delegate = (LaunchConfigurationDelegate) Plugin.createDelegate(cfig.getAttribute("type"));
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        if (!Plugin.canLaunch(configuration)) {
            return;
        }

        ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();

        String weblogicVar = "JAVA_OPTIONS";
        //noinspection unchecked
        Map<String, String> weblogicEnvMap = configuration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap<String, String>());
        Object weblogicOpt = weblogicEnvMap.get(weblogicVar);
        // With VM parameter "-X" and JAVA_OPTIONS "-Xmx1g" the result is "-X -Xmx1g"; when
        // JAVA_OPTIONS is unset, the value is the parameter followed by a space.
        String weblogicVmParameter = Plugin.getVmParameter(configuration) + " " + (weblogicOpt != null ? String.valueOf(weblogicOpt) : "");
        weblogicEnvMap.put(weblogicVar, weblogicVmParameter);
        workingCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, weblogicEnvMap);

        delegate.launch(workingCopy, mode, launch, monitor);
    }
}
