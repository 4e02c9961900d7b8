/*
 * Starts the plugin service both when the application starts and when a project opens; loadPlugin
 * ignores every call after the first.
 */
package com.alvero.ideaPlugin;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.alvero.common.NotNull;

public class MyEntryPoint implements AppLifecycleListener, StartupActivity {
  @Override
  public void appStarted() {
    MyService.get().loadPlugin();
  }

  @Override
  public void runActivity(@NotNull Project project) {
    MyService.get().loadPlugin();
  }
}
