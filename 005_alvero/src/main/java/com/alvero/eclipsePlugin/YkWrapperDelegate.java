/*
 * Launch delegate that wraps the delegate built for another configuration type and puts the
 * plugin's VM parameter in front of the configuration's VM arguments. Nothing is launched when
 * Plugin.canLaunch rejects the configuration. The combined arguments go into a working copy, which
 * the wrapped delegate always launches in run mode.
 */
package com.alvero.eclipsePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

@SuppressWarnings("MethodMayBeStatic")
public final class YkWrapperDelegate extends LaunchConfigurationDelegate implements IExecutableExtension {
    private static final String FIELD_NAME = IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS;
    private LaunchConfigurationDelegate delegate;

    @Override
    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) throws CoreException {
        // The wrapped delegate is chosen by the "type" attribute of this extension's declaration.
        delegate = (LaunchConfigurationDelegate) Plugin.createDelegate(cfig.getAttribute("type"));
    }

    @Override
    public void launch(final ILaunchConfiguration configuration, final String mode, final ILaunch launch, final IProgressMonitor monitor) throws CoreException {
        if (!Plugin.canLaunch(configuration)) {
            return;
        }

        // With VM parameter "-X" and existing arguments "-Xmx1g" the result is "-X -Xmx1g"; with
        // no arguments set, it is the parameter followed by a space.
        final String vmArguments = Plugin.getVmParameter(configuration) + " " + configuration.getAttribute(FIELD_NAME, "");
        final ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
        workingCopy.setAttribute(FIELD_NAME, vmArguments);
        // The requested mode is replaced by run mode before delegating.
        delegate.launch(workingCopy, ILaunchManager.RUN_MODE, launch, monitor);
    }
}
