/*
 * Wraps the launch delegate of the configuration type named by the extension's "type" attribute;
 * setInitializationData creates it and must run before anything else. launch checks
 * Plugin.canLaunch, puts the profiler VM parameter in front of the configuration's VM arguments on
 * a working copy, and hands that copy to the wrapped delegate in RUN_MODE. The working-directory
 * and launch-problem hooks call the wrapped delegate's own versions through reflection.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.w.j;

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
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * GWT launch delegate that prepends the profiler VM parameters and runs the wrapped delegate.
 */
public final class YkGwtLaunchDelegate extends JavaLaunchDelegate implements IExecutableExtension {
  
  private JavaLaunchDelegate delegate;
  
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
    // Example: parameter P and stored VM arguments "-Xmx1g" give "P -Xmx1g"; with none stored, the
    // result is P followed by a single space.
    final String vmOptions =
      Plugin.getVmParameter(configuration) + " " +
      configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
    // Only the working copy changes; this method never saves it, so the stored configuration keeps
    // its original arguments.
    final ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
    workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmOptions);
    delegate.launch(workingCopy, ILaunchManager.RUN_MODE, launch, monitor);
  }
  
  @Override
  protected File getDefaultWorkingDirectory(final ILaunchConfiguration configuration) throws CoreException {
    try {
      // getDeclaredMethod sees only methods declared on the wrapped delegate's own class, not
      // inherited ones; when the method is absent or the call fails, the inherited implementation
      // answers instead.
      final Method method = delegate.getClass().getDeclaredMethod("getDefaultWorkingDirectory", ILaunchConfiguration.class);
      method.setAccessible(true);
      return (File)method.invoke(delegate, configuration);
    } catch (final Exception t) {
      j.d(t);
    }
    return super.getDefaultWorkingDirectory(configuration);
  }
  
  @Override
  protected boolean isLaunchProblem(final IMarker problemMarker) throws CoreException {
    try {
      // Same lookup as above; a null result fails the unboxing inside the try and also falls back
      // to super.
      final Method method = delegate.getClass().getDeclaredMethod("isLaunchProblem", IMarker.class);
      method.setAccessible(true);
      return (Boolean)method.invoke(delegate, problemMarker);
    } catch (final Exception t) {
      j.d(t);
    }
    return super.isLaunchProblem(problemMarker);
  }
}
