// Stand-in for MyEclipse's com.genuitec.eclipse.easie.core.IAppServer (MyEclipse, which no registry
// serves): only the members that eclipsePlugin.YkMyEclipseRunOnServerDelegate calls, for compiling.
// MyEclipse supplies the real type at run time.
package com.genuitec.eclipse.easie.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public interface IAppServer {
  String getId();

  void shutdown();

  ILaunchConfigurationWorkingCopy createLaunchConfiguration() throws CoreException;
}
