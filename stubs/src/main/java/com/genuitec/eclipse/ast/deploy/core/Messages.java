// Stand-in for MyEclipse's com.genuitec.eclipse.ast.deploy.core.Messages (MyEclipse, which no
// registry serves): only the messages that eclipsePlugin.YkMyEclipseRunOnServerDelegate shows, for
// compiling. MyEclipse supplies the real class, with its own texts, at run time.
package com.genuitec.eclipse.ast.deploy.core;

public class Messages {
  public static String RunOnServerLaunchConfigurationDelegate_error_no_project;
  public static String RunOnServerLaunchConfigurationDelegate_error_no_server;
}
