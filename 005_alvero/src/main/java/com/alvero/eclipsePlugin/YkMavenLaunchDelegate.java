/*
 * Launch delegate for Maven launches that wraps the delegate registered for the declared type.
 * launch writes the profiler agent option in front of the configured VM arguments on an unsaved
 * working copy, then passes that copy to the wrapped delegate in run mode. The public getters
 * forward unchanged to the wrapped delegate, so their results depend only on the configuration
 * they are given.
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
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * This is a launch configuration delegate for maven java launches that wraps the original delegate.
 */
public class YkMavenLaunchDelegate extends JavaLaunchDelegate implements IExecutableExtension {

    private JavaLaunchDelegate delegate;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
        // setInitializationData must run before any other method, because every forwarding call
        // dereferences this field.
        delegate = Plugin.createDelegate(config.getAttribute("type"));
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        if(!Plugin.canLaunch(configuration)){
            return;
        }

        // For example, configured arguments -Xmx1g become the agent option, a space, then -Xmx1g.
        // With no configured arguments, only the agent option and a trailing space remain.
        String vmArgsText = Plugin.getVmParameter(configuration) + " "
                + configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        ILaunchConfigurationWorkingCopy configurationWorkingCopy = configuration.getWorkingCopy();
        configurationWorkingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgsText);
        // The requested mode is replaced with run mode, so the wrapped delegate starts an ordinary
        // run.
        delegate.launch(configurationWorkingCopy, ILaunchManager.RUN_MODE, launch, monitor);
    }

    public IVMRunner getVMRunner(ILaunchConfiguration configuration, String mode) throws CoreException {
        return delegate.getVMRunner(configuration, mode);
    }

    public String getMainTypeName(ILaunchConfiguration configuration) throws CoreException {
        return delegate.getMainTypeName(configuration);
    }

    public String[] getClasspath(ILaunchConfiguration configuration) throws CoreException {
        return delegate.getClasspath(configuration);
    }

    public String getProgramArguments(ILaunchConfiguration configuration) throws CoreException {
        return delegate.getProgramArguments(configuration);
    }

    /**
     * Reads the configuration it is passed, so the result contains the agent option only when it
     * is given the working copy built in launch.
     */
    public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        return delegate.getVMArguments(configuration);
    }

    public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
        return delegate.buildForLaunch(configuration, mode, monitor);
    }
}
