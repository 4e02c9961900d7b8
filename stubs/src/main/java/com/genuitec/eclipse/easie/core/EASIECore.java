// Stand-in for MyEclipse's com.genuitec.eclipse.easie.core.EASIECore (MyEclipse, which no registry
// serves): only the members that eclipsePlugin.YkMyEclipseRunOnServerDelegate calls, for compiling.
// MyEclipse supplies the real class at run time.
package com.genuitec.eclipse.easie.core;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;

public class EASIECore {
  public static EASIECore getDefault() {
    throw new UnsupportedOperationException("MyEclipse stand-in");
  }

  public IAppServer getServer(String serverId) {
    throw new UnsupportedOperationException("MyEclipse stand-in");
  }

  public Map<IAppServer, ILaunch> getServerLaunchMap() {
    throw new UnsupportedOperationException("MyEclipse stand-in");
  }
}
