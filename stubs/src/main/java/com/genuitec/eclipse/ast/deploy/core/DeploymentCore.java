// Stand-in for MyEclipse's com.genuitec.eclipse.ast.deploy.core.DeploymentCore (MyEclipse, which
// no registry serves): only the members that eclipsePlugin.YkMyEclipseRunOnServerDelegate calls,
// for compiling. MyEclipse supplies the real class at run time.
package com.genuitec.eclipse.ast.deploy.core;

public class DeploymentCore {
  public static DeploymentCore getDefault() {
    throw new UnsupportedOperationException("MyEclipse stand-in");
  }

  public void log(Throwable throwable) {
    throw new UnsupportedOperationException("MyEclipse stand-in");
  }
}
