/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.options.SettingsEditor;

public interface ProgramRunner<Settings extends RunnerSettings> {
  String getRunnerId();

  boolean canRun(String executorId, RunProfile profile);

  Settings createConfigurationData(ConfigurationInfoProvider settingsProvider);

  SettingsEditor<Settings> getSettingsEditor(Executor executor, RunConfiguration configuration);
}
