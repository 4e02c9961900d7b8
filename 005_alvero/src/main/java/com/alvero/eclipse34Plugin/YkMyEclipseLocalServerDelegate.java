/*
 * Wraps the local-server launch delegate of the configuration type named by the extension's "type"
 * attribute, created in setInitializationData. launch checks Plugin.canLaunch and builds VM
 * arguments from three parts: the profiler VM parameter, an extra quick-startup property for one
 * server type, and the configuration's stored VM arguments. It sets these on an unsaved working
 * copy and runs the wrapped delegate in RUN_MODE. getLaunch and the working-directory hook defer
 * to the wrapped delegate.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.w.j;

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
 * MyEclipse local server launch delegate that prepends the profiler VM parameters and runs the wrapped delegate.
 */
public class YkMyEclipseLocalServerDelegate extends AbstractJavaLaunchConfigurationDelegate implements IExecutableExtension {
  
  private AbstractJavaLaunchConfigurationDelegate delegate;
  
  public void setInitializationData(final IConfigurationElement config, final String propertyName, final Object data) throws CoreException {
    delegate = Plugin.createDelegate(config.getAttribute("type"));
  }

  /* (non-Javadoc)
   * 
   * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String,
   *      org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)
   */
  public void launch(
    final ILaunchConfiguration configuration, final String __, final ILaunch launch, final IProgressMonitor monitor
  ) throws CoreException {
    if (!Plugin.canLaunch(configuration)) return;
    // Null when the attribute is absent, which just skips the extra property.
    final String serverTypeId = configuration.getAttribute("SERVER_TYPE_ID", (String)null);
    // Example: parameter P, server type "Glassfish2Server" and stored "-Xmx1g" give "P
    // -Dcom.sun.enterprise.server.ss.ASQuickStartup=false -Xmx1g"; any other type gives "P
    // -Xmx1g".
    final String vmOptions =
      Plugin.getVmParameter(configuration) + " " + (
        "Glassfish2Server".equals(serverTypeId) ? "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false " : ""
      ) +
      configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    final ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmOptions);
    delegate.launch(workingCopy, ILaunchManager.RUN_MODE, launch, monitor);
  }

  public ILaunch getLaunch(final ILaunchConfiguration configuration, final String __) throws CoreException {
    return delegate.getLaunch(configuration, __);
  }
  
  @Override
  protected File getDefaultWorkingDirectory(final ILaunchConfiguration __) throws CoreException {
    try {
      // Finds the method only if the wrapped delegate's own class declares it; otherwise, or if
      // the call throws, the inherited working directory is returned.
      final Method method = delegate.getClass().getDeclaredMethod("getDefaultWorkingDirectory", ILaunchConfiguration.class);
      method.setAccessible(true);
      return (File)method.invoke(delegate, __);
    } catch (final Exception t) {
      j.d(t);
    }
    return super.getDefaultWorkingDirectory(__);
  }
}
