/*
 * Launch delegate that wraps the delegate registered for the declared type. It puts the profiler
 * agent option in front of the configuration's VM arguments, then hands the launch over in run
 * mode. The two protected hooks call the wrapped delegate's own versions by reflection and fall
 * back to the inherited behaviour on failure.
 */
package com.alvero.eclipsePlugin;

import com.alvero.agentconfig2.PluginLog;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * This is a launch configuration delegate for GWT java launches.
 */
public final class YkGwtLaunchDelegate extends JavaLaunchDelegate implements IExecutableExtension {

  private JavaLaunchDelegate delegate;

  @Override
  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
    delegate = Plugin.createDelegate(config.getAttribute("type"));
  }

  @Override public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    if (!Plugin.canLaunch(configuration)) return;

    // Missing VM arguments read as empty, which leaves the agent option followed by a single
    // space.
    String vmArgsText = Plugin.getVmParameter(configuration) + " "
        + configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    // The working copy carries the changed arguments to the wrapped delegate without being saved,
    // so the stored configuration keeps its original VM arguments.
    ILaunchConfigurationWorkingCopy conf = configuration.getWorkingCopy();
    conf.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgsText);
    delegate.launch(conf, "run", launch, monitor);
  }

  @Override
  protected File getDefaultWorkingDirectory(ILaunchConfiguration config) throws CoreException {
    try {
      // getDeclaredMethod only finds a method declared by the delegate's own runtime class, not an
      // inherited one. Otherwise the lookup fails, is logged, and the inherited implementation is
      // used.
      Method m = delegate.getClass().getDeclaredMethod("getDefaultWorkingDirectory", new Class[] {ILaunchConfiguration.class});
      m.setAccessible(true);
      return (File) m.invoke(delegate, config);
    } catch (Exception e) {
      PluginLog.logException(e);
    }
    return super.getDefaultWorkingDirectory(config);
  }

  @Override
  protected boolean isLaunchProblem(IMarker problemMarker) throws CoreException {
    try {
      Method m = delegate.getClass().getDeclaredMethod("isLaunchProblem", new Class[] {IMarker.class});
      m.setAccessible(true);
      // The Boolean result is unboxed here. A failed invocation falls through to the superclass
      // check, the same as a failed lookup.
      return (Boolean) m.invoke(delegate, problemMarker);
    } catch (Exception e) {
      PluginLog.logException(e);
    }
    return super.isLaunchProblem(problemMarker);
  }
}
