/*
 * Attaches the profiler agent to ordinary Java run configurations. canRun accepts module-based
 * profiles that are neither remote nor external system ones, under the profiler executor.
 * doExecute or patch then adds one agent VM option through configureJvmParameters, which
 * MyExternalSystemRunner also calls. That method checks the installation and the settings, derives
 * the java home from the JDK to detect the target architecture, and builds the agent path from the
 * launch settings, project name, configuration name and the service's port. The launch itself is
 * handed to the platform's default Java runner.
 */
package com.alvero.ideaPlugin;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.JavaCommandLine;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.JvmPatchableProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;
import com.alvero.Constants;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;
import com.alvero.ide.ArchitectureDetector;
import com.alvero.ide.InstallationChecker;
import com.alvero.ide.LaunchSettings;
import com.alvero.ide.PluginLog;
import com.alvero.launch.AgentCommand;
import com.alvero.util.Strings;

public final class MyRunner extends GenericProgramRunner<MySettings> implements JvmPatchableProgramRunner<MySettings> {
  private static final String PROFILE_ID = "Profile ";

  @NotNull
  @Override
  public String getRunnerId() {
    return PROFILE_ID;
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Remote configurations are excluded, and external system ones are left to
    // MyExternalSystemRunner.
    return executorId.equals(PROFILE_ID) && profile instanceof ModuleRunProfile && !(profile instanceof RemoteConfiguration)
        && !(profile instanceof ExternalSystemRunConfiguration);
  }

  @NotNull
  @Override
  public MySettings createConfigurationData(@NotNull ConfigurationInfoProvider settingsProvider) {
    return new MySettings();
  }

  @NotNull
  @Override
  public MySettingsEditor getSettingsEditor(Executor executor, RunConfiguration configuration) {
    return new MySettingsEditor();
  }

  @Nullable
  @Override
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env)
      throws ExecutionException {
    // States that aren't a JavaCommandLine run without the agent, since they expose no JVM
    // parameters to patch.
    if (state instanceof JavaCommandLine) {
      JavaParameters params = ((JavaCommandLine) state).getJavaParameters();
      configureJvmParameters(params, env.getRunnerSettings(), env.getRunProfile());
    }

    // DefaultJavaProgramRunner.doExecute is protected, so a nested subclass exposes it to run the
    // patched state with default Java behavior.
    return new IdeaDefaultJavaProgramRunner().executeProfile(state, env);
  }

  private static class IdeaDefaultJavaProgramRunner extends DefaultJavaProgramRunner {
    @Nullable
    protected RunContentDescriptor executeProfile(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env)
        throws ExecutionException {
      return super.doExecute(state, env);
    }
  }

  @Override
  public void patch(@NotNull JavaParameters javaParameters, @Nullable RunnerSettings settings, @NotNull RunProfile runProfile,
      boolean beforeExecution) throws ExecutionException {
    // beforeExecution is ignored; each call adds the agent option to the given parameters again.
    configureJvmParameters(javaParameters, settings, runProfile);
  }

  static void configureJvmParameters(
      @NotNull JavaParameters javaParameters, @Nullable RunnerSettings settings, @NotNull RunProfile runProfile)
      throws ExecutionException {
    // A non-null message from the installation check aborts the launch with that text.
    String errorMsg = InstallationChecker.checkInstallation();
    if (errorMsg != null) {
      throw new ExecutionException(errorMsg);
    }

    // Also rejects null settings, since instanceof is false for null.
    if (!(settings instanceof MySettings)) {
      throw new ExecutionException("Invalid settings.");
    }
    MySettings mySettings = (MySettings) settings;

    LaunchSettings launchSettings = new LaunchSettings(mySettings.myExternalizedOptions);

    String javaHome = null;
    Sdk sdk = javaParameters.getJdk();
    PluginLog.log("sdk = " + sdk);
    if (sdk != null) {
      SdkTypeId sdkType = sdk.getSdkType();
      PluginLog.log("sdk.type = " + sdkType);
      PluginLog.log("sdk.type.class = " + sdkType.getClass());
      // Only a JavaSdkType can report its VM executable; any other SDK, or no SDK at all, leaves
      // javaHome null.
      if (sdkType instanceof JavaSdkType) {
        String javaPath = ((JavaSdkType) sdkType).getVMExecutablePath(sdk);
        PluginLog.log("sdk.type.getVMExecutablePath() = " + javaPath);
        if (javaPath != null) {
          // The launcher tail is chosen per OS: \bin\java.exe on Windows, /bin/java elsewhere.
          javaHome = Strings.cutPostfix(javaPath, Constants.OS_WINDOWS ? "\\bin\\java.exe" : "/bin/java");
        }
      }
    }
    PluginLog.log("javaHome = " + javaHome);

    ArchitectureDetector.applyDetectedArchitecture(launchSettings, javaHome);

    // Launching without a known architecture is refused, because the agent version to supply
    // depends on it.
    if (launchSettings.forcedArchitecture.isUnknown()) {
      throw new ExecutionException("Cannot launch: failed to detect JVM architecture\n"
          + "in order to supply appropriate profiler agent version.\n"
          + "\n"
          + "To solve the problem, explicitly set the JVM architecture\n"
          + "in the ExampleProf plugin configuration settings."
      );
    }

    // Stays empty when the profile isn't a RunConfiguration or has no project.
    String projectName = "";
    if (runProfile instanceof RunConfiguration) {
      Project project = ((RunConfiguration) runProfile).getProject();
      if (project != null) {
        projectName = project.getName();
      }
    }
    // This is the port of the PluginServer that MyServiceImpl starts in loadPlugin, and it is
    // passed to the agent along with the names.
    int port = MyService.get().getPort();

    // AgentCommand renders everything into one VM parameter, using QUOTE_NOTHING because the list
    // holds each entry as a single argument.
    javaParameters.getVMParametersList().add(
        new AgentCommand(launchSettings, projectName, runProfile.getName(), port)
          .toAgentPath(AgentCommand.QuoteStyle.QUOTE_NOTHING)
    );
  }
}
