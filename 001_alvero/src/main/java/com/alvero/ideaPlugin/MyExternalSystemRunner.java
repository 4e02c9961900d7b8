/*
 * Runs external system run configurations under the profiler executor. It builds the agent VM
 * options with MyRunner.configureJvmParameters and passes them to the task through the
 * environment's user data. It then executes the state and shows its output in a run tab.
 */
package com.alvero.ideaPlugin;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.projectRoots.Sdk;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;

public class MyExternalSystemRunner extends GenericProgramRunner<MySettings> {
  private static final String RUNNER_ID = "AlveRoExternalSystemRunner";

  @NotNull
  @Override
  public String getRunnerId() {
    return RUNNER_ID;
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Only external system configurations launched with MyExecutor qualify; MyRunner excludes
    // exactly these, so no profile matches both runners.
    return MyExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof ExternalSystemRunConfiguration;
  }

  @NotNull
  @Override
  public MySettings createConfigurationData(@NotNull ConfigurationInfoProvider settingsProvider) {
    return new MySettings();
  }

  @NotNull
  @Override
  public SettingsEditor<MySettings> getSettingsEditor(Executor executor, RunConfiguration configuration) {
    return new MySettingsEditor();
  }

  @Nullable
  @Override
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env)
      throws ExecutionException {
    // A scratch parameter set: only its VM parameter list is used afterward, and no process is
    // started from it.
    JavaParameters javaParameters = new JavaParameters();
    // Giving it the project JDK lets configureJvmParameters derive a java home for architecture
    // detection; with no JDK the java home stays null.
    Sdk projectJdk = ExternalSystemJdkUtil.getJdk(env.getProject(), ExternalSystemJdkUtil.USE_PROJECT_JDK);
    javaParameters.setJdk(projectJdk);

    MyRunner.configureJvmParameters(javaParameters, env.getRunnerSettings(), env.getRunProfile());

    // hand the agent VM options over to the external system task
    env.putUserData(ExternalSystemTaskExecutionSettings.JVM_AGENT_SETUP_KEY, javaParameters.getVMParametersList());

    // The state launches the task itself, picking up the agent options stored above; a null result
    // means nothing ran, and no tab is shown.
    final ExecutionResult executionResult = state.execute(env.getExecutor(), this);
    if (executionResult == null) {
      return null;
    }

    RunContentBuilder contentBuilder = new RunContentBuilder(executionResult, env);
    return contentBuilder.showRunContent(env.getContentToReuse());
  }
}
