/*
 * Stand-in for the IntelliJ Platform API, which no registry serves: only the members that the
 * IntelliJ IDEA plug-in (001, 013) calls. Not shipped in the plug-in's jar.
 */
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public abstract class ExecutionEnvironment {
  public abstract Project getProject();

  public abstract Executor getExecutor();

  public abstract RunProfile getRunProfile();

  public abstract RunnerSettings getRunnerSettings();

  public abstract RunContentDescriptor getContentToReuse();

  public abstract <T> void putUserData(Key<T> key, T value);
}
