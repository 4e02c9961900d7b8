/*
 * Eclipse UI plug-in activator that also serves as the shared entry point for the profiler launch
 * delegates in this package. The constructor publishes the instance through a static field. The
 * instance's PluginServer supplies the port that goes into each generated agent command line.
 * Delegates call canLaunch first, which checks the profiler install and the JVM architecture and
 * shows any problem in an error dialog. They then call getVmParameter to build the agent option,
 * and at initialization they call createDelegate to instantiate the launch delegate they wrap.
 */
package com.alvero.eclipsePlugin;

import com.alvero.agentconfig2.AgentConfig;
import com.alvero.agentconfig2.JvmArchDetector;
import com.alvero.agentconfig2.PluginLog;
import com.alvero.agentconfig2.PluginServer;
import com.alvero.agentconfig2.ProfilerInstallCheck;
import com.alvero.agentconfig2.ProfilerSettings;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public final class Plugin extends AbstractUIPlugin {
  /**
   * Set by the constructor. getDefault returns it and getVmParameter uses it, so both depend on
   * the plug-in already having been constructed.
   */
  private static Plugin instance;

  public static final String PROFILE_MODE = "alveroprofile";

  /**
   * Started by registerListeners with an EditorNavigator. Its port is passed into every agent
   * command line that getVmParameter builds.
   */
  @NotNull final PluginServer controller = new PluginServer();

  public Plugin() {
    instance = this;
  }

  void registerListeners() {
    controller.start(new EditorNavigator());
  }

  public static Plugin getDefault() {
    return instance;
  }

  static Display getDisplay() {
    // Uses the calling UI thread's display, and falls back to the default display when called from
    // a thread that has none.
    Display display = Display.getCurrent();
    if (display == null) {
      display = Display.getDefault();
    }
    return display;
  }

  public static void activateShell() {
    Shell shell = getActiveShell();
    // Does nothing when the workbench has no active window.
    if (shell == null) return;
    shell.open();
    shell.setActive();
    shell.forceActive();
  }

  @Nullable
  private static Shell getActiveShell() {
    IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    return activeWindow != null ? activeWindow.getShell() : null;
  }

  @NotNull
  public static String getVmParameter(@NotNull ILaunchConfiguration launchConfiguration) throws CoreException {
    // The options start from the launch's stored yk-options-v2 string, with architecture detection
    // applied. The project name defaults to empty when the launch has none.
    ProfilerSettings options = buildOptions(launchConfiguration);
    String projectName = launchConfiguration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
    String launchName = launchConfiguration.getName();
    AgentConfig command = new AgentConfig(
        options, projectName, launchName, getDefault().controller.getPort());
    return command.toCommandLine(AgentConfig.QuoteStyle.QUOTE_SPACES_ON_UNIX);
  }

  @NotNull
  private static ProfilerSettings buildOptions(ILaunchConfiguration launchConfiguration) throws CoreException {
    ProfilerSettings options = new ProfilerSettings(launchConfiguration.getAttribute("yk-options-v2", ""));

    // computeVMInstall resolves the JRE the launch will use. Any failure while reading its install
    // location is logged and leaves javaHome null, which is still passed to the detector.
    IVMInstall vmInstall = JavaRuntime.computeVMInstall(launchConfiguration);
    PluginLog.writeLog("vmInstall = " + vmInstall);
    String javaHome = null;
    try {
      if (vmInstall != null) {
        File installLocation = vmInstall.getInstallLocation();
        if (installLocation != null) {
          javaHome = installLocation.getPath();
        }
      }
    } catch (Throwable t) {
      PluginLog.logException(t);
    }
    PluginLog.writeLog("javaHome = " + javaHome);

    // Updates options in place. canLaunch relies on this to see whether forceArch is still
    // unknown.
    JvmArchDetector.detectArchitecture(options, javaHome);
    return options;
  }

  static void showError(final String message) {
    // Runs asynchronously on the UI thread, so launch code on other threads can call it. The
    // parent shell is null when no workbench window is active.
    getDisplay().asyncExec(() -> MessageDialog.openError(getActiveShell(), "AlveRo Java Profiler 2026.3.176 Plugin", message));
  }

  static boolean canLaunch(@NotNull ILaunchConfiguration launchConfiguration) throws CoreException {
    // The install check runs before the architecture check, so only the first problem found is
    // shown and the launch is refused.
    String problem = ProfilerInstallCheck.findProblem();
    if (problem != null) {
      showError(problem);
      return false;
    }
    // Builds the options separately from getVmParameter, so detection runs here and again when the
    // VM parameter is built.
    ProfilerSettings options = buildOptions(launchConfiguration);
    if (options.forceArch.isUnknown()) {
      showError("Cannot launch: failed to detect JVM architecture\n" +
          "in order to supply appropriate profiler agent version.\n" +
          "\n" +
          "To solve the problem, explicitly set the JVM architecture\n" +
          "in the AlveRo plugin configuration settings.");
      return false;
    }
    return true;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  static <T extends ILaunchConfigurationDelegate> T createDelegate(@NotNull String typeId) throws CoreException {
    try {
      final IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
      final String launchDelegateExtensionPointId = "org.eclipse.debug.core.launchConfigurationTypes";
      final IConfigurationElement[] elements = extensionRegistry
          .getConfigurationElementsFor(launchDelegateExtensionPointId);
      // Walks every launch configuration type contributed to the extension point. A type without a
      // delegate attribute is skipped even when its id matches.
      for (final IConfigurationElement element : elements) {
        final Object attribute = element.getAttribute("delegate");
        if (attribute == null) continue;

        if (typeId.equals(element.getAttribute("id"))) {
          // Instantiates the delegate of the first matching type. Because of the unchecked cast, a
          // wrong type only fails where the caller uses the result.
          final Object delegate = element.createExecutableExtension("delegate");
          return (T) (delegate);
        }
      }
    } catch (final Throwable t) {
      // Any failure, including one from creating the extension, is logged and then reported
      // through the CoreException below.
      PluginLog.logException(t);
    }
    String message = "Launch delegate not found: id=" + typeId;
    PluginLog.writeLog(message);
    throw new CoreException(new Status(Status.ERROR, getDefault().getBundle().getSymbolicName(), message));
  }
}
