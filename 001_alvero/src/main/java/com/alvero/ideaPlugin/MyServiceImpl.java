/*
 * Owns the plugin server for the application's lifetime. The server is created with the service,
 * started once by loadPlugin with a SourceNavigator, and closed on dispose.
 */
package com.alvero.ideaPlugin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.Service;
import com.alvero.common.NotNull;
import com.alvero.ide.PluginLog;
import com.alvero.plugin.PluginServer;

@Service
public final class MyServiceImpl implements Disposable, MyService {
  @NotNull
  final PluginServer agent;
  /**
   * Set before the server starts, so repeated calls from MyEntryPoint's two hooks return early.
   */
  private boolean pluginLoaded;

  public MyServiceImpl() {
    agent = new PluginServer();
  }

  @Override
  public void loadPlugin() {
    if (pluginLoaded) {
      return;
    }
    pluginLoaded = true;
    PluginLog.log("IDEA version: " + ApplicationInfo.getInstance().getFullVersion());
    agent.start(new SourceNavigator());
  }

  @Override
  public int getPort() {
    return agent.getPort();
  }

  @Override
  public void dispose() {
    agent.close();
  }
}
