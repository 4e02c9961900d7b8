/*
 * Launch delegate that wraps the delegate registered for the configuration's declared type and
 * adds the profiler agent to the JVM arguments. Most queries are forwarded to the wrapped
 * delegate. The actual process start goes through the inherited JavaLaunchDelegate.launch, which
 * calls back into these overrides, so getVMArguments is where the agent option enters the command.
 */
package com.alvero.eclipsePlugin;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Launch configuration delegate for Bnd Tools java launches that wraps the original delegate.
 */
public final class YkBndToolsDelegate extends JavaLaunchDelegate implements IExecutableExtension {

  private JavaLaunchDelegate delegate;

  @Override
  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
    // The type id comes from the extension's type attribute. If no delegate is registered for that
    // id, createDelegate throws and initialization fails.
    delegate = Plugin.createDelegate(config.getAttribute("type"));
  }

  @Override
  public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
    return delegate.buildForLaunch(configuration, mode, monitor);
  }
  @Override
  public boolean finalLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
    return delegate.finalLaunchCheck(configuration, mode, monitor);
  }
  public String getMainTypeName(ILaunchConfiguration configuration) throws CoreException {
    return delegate.getMainTypeName(configuration);
  }
  public File verifyWorkingDirectory(ILaunchConfiguration configuration) throws CoreException {
    return delegate.verifyWorkingDirectory(configuration);
  }
  public String getProgramArguments(ILaunchConfiguration configuration) throws CoreException {
    return delegate.getProgramArguments(configuration);
  }
  public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
    return delegate.getLaunch(configuration, mode);
  }

  public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
    // The agent option comes first, followed by a space and then the wrapped delegate's arguments.
    return Plugin.getVmParameter(configuration) + " "
        + delegate.getVMArguments(configuration);
  }

  @Override public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    // When a check fails, an error dialog has already been queued, and nothing is launched.
    if (!Plugin.canLaunch(configuration)){
      return;
    }

    // This monitor reports itself canceled from the start and ignores all progress, so the wrapped
    // delegate sees a canceled launch wherever it checks the monitor.
    IProgressMonitor monitor2 = new IProgressMonitor() {

      public boolean isCanceled() {
        return true;
      }

      public void setTaskName(String name) {}

      public void beginTask(String name, int totalWork) {}

      public void done() {}

      public void subTask(String name) {}

      public void setCanceled(boolean value) {}

      public void worked(int work) {}

      public void internalWorked(double work) {}
    };
    // Both calls force run mode whatever mode was requested. The second call, with the caller's
    // monitor, starts the JVM through the forwarded getters and the getVMArguments above.
    delegate.launch(configuration, "run", launch, monitor2);
    super.launch(configuration, "run", launch, monitor);
  }
}
