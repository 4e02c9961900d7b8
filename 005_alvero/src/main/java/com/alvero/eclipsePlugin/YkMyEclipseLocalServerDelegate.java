/*
 * Launch delegate for MyEclipse local servers that wraps the delegate registered for the declared
 * type. launch builds VM arguments from the profiler agent option, an extra startup property for
 * one server type, and the configured arguments. It stores them on an unsaved working copy that
 * the wrapped delegate launches in run mode. getDefaultWorkingDirectory reaches the wrapped
 * delegate's own version by reflection and falls back to the inherited one.
 */
package com.alvero.eclipsePlugin;

import com.alvero.agentconfig2.PluginLog;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * This is a launch configuration delegate for MyEclipse local servers that wraps the original delegate.
 */
public class YkMyEclipseLocalServerDelegate extends AbstractJavaLaunchConfigurationDelegate implements IExecutableExtension {

    private AbstractJavaLaunchConfigurationDelegate delegate;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
        // The field is typed as the abstract Java delegate, so any registered type whose delegate
        // extends that class can be wrapped.
        delegate = Plugin.createDelegate(config.getAttribute("type"));
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        if(!Plugin.canLaunch(configuration)){
            return;
        }

        // A null default means configurations without a server type get no extra argument.
        String serverType = configuration.getAttribute("SERVER_TYPE_ID", (String)null);
        // Only the exact id Glassfish2Server adds the quick-startup property. The property carries
        // its own trailing space so it joins the configured arguments.
        String glassFishVmArgs = "Glassfish2Server".equals(serverType) ? "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false " : "";
        // For a GlassFish server with -Xmx1g configured, the result is the agent option, a space,
        // the property, a space, then -Xmx1g. For any other server it is the agent option, a
        // space, then -Xmx1g.
        String vmArgsText = Plugin.getVmParameter(configuration) + " " +
                glassFishVmArgs +
                configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");

        ILaunchConfigurationWorkingCopy configurationWorkingCopy = configuration.getWorkingCopy();
        configurationWorkingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgsText);
        delegate.launch(configurationWorkingCopy, ILaunchManager.RUN_MODE, launch, monitor);
    }

    public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
        return delegate.getLaunch(configuration, mode);
    }

    @Override
    protected File getDefaultWorkingDirectory(final ILaunchConfiguration config) throws CoreException {
        try {
            // Only a method declared by the delegate's own runtime class is found. An inherited
            // one makes the lookup fail, which is logged before the superclass result is used.
            final Method m = delegate.getClass().getDeclaredMethod("getDefaultWorkingDirectory", new Class[] {ILaunchConfiguration.class});
            m.setAccessible(true);
            return (File) m.invoke(delegate, config);
        } catch (Exception e) {
            PluginLog.logException(e);
        }
        return super.getDefaultWorkingDirectory(config);
    }
}
