/*
 * Shared launch helpers for the wrapping delegates below. Each delegate calls canLaunch first,
 * which shows an error dialog and returns false when the launch must stop, and then calls
 * getVmParameter to get the profiler's VM parameter text. Both build their options through
 * createOptions, from the configuration's "yk-options" attribute and the Java home of its VM
 * install. createDelegate instantiates the delegate registered for a launch configuration type id
 * so that another delegate can wrap it.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.w.e;
import com.alvero.w.i;
import com.alvero.w.j;
import com.alvero.w.l;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The main plugin class to be used in the desktop.
 */
public final class Plugin extends org.eclipse.ui.plugin.AbstractUIPlugin {
  
  /**
   * Launch mode id that ProfileContextualLaunchAction and ProfileLastAction pass to the debug UI.
   */
  public static final String PROFILE_MODE = "yourkitprofile";

  /**
   * Set by the constructor, so getDefault returns null until an instance exists; createDelegate
   * reads it for the bundle's symbolic name.
   */
  private static Plugin instance;

  public Plugin() {
    instance = this;
  }

  public static Plugin getDefault() {
    return instance;
  }
  
  static Display getDisplay() {
    final Display display = Display.getCurrent();
    // Display.getCurrent is null off the UI thread, so this falls back to the default display.
    return (display != null) ? display : Display.getDefault();
  }
  
  public static void activateShell() {
    final Shell shell = getActiveShell();
    if (shell != null) {
      shell.open();
      shell.setActive();
      shell.forceActive();
    }
  }
  
  @Nullable
  private static Shell getActiveShell() {
    // Null when no workbench window is active; activateShell then does nothing, and the error
    // dialog gets a null parent.
    final IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    return (w != null) ? w.getShell() : null;
  }
  
  @NotNull
  public static String getVmParameter(@NotNull final ILaunchConfiguration configuration) throws CoreException {
    if (configuration == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    final l options = createOptions(configuration);
    // The project name defaults to an empty string when the attribute is absent.
    final String explicit = new com.alvero.w.a(
      options,
      configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""),
      configuration.getName()
    ).a(com.alvero.w.a.a_2.QUOTE_SPACES_ON_UNIX);
    if (explicit == null) { throw new IllegalStateException("Method must not return null"); }
    return explicit;
  }
  
  @NotNull
  private static l createOptions(final ILaunchConfiguration configuration) throws CoreException {
    final l options = new l(configuration.getAttribute("yk-options", ""));
    
    String javaHome = null;
    // javaHome stays null when no VM install is found, when it has no install location, or when
    // reading the location throws; the throwable goes to j.d and is not rethrown.
    final IVMInstall vmInstall = JavaRuntime.computeVMInstall(configuration);
    j.a("vmInstall = " + vmInstall);
    if (vmInstall != null) {
      try {
        final File f = vmInstall.getInstallLocation();
        if (f != null) {
          javaHome = f.getPath();
        }
      } catch (final Throwable t) {
        j.d(t);
      }
    }
    j.a("javaHome = " + javaHome);
    
    e.a(options, javaHome);
    
    if (options == null) { throw new IllegalStateException("Method must not return null"); }
    return options;
  }
  
  static void showError(final String errMsg) {
    // asyncExec returns at once, so a launch thread is not held while the dialog is open; the
    // parent shell is looked up when the dialog runs.
    getDisplay().asyncExec(
      () -> MessageDialog.openError(getActiveShell(), "AlveRo Java Profiler 2024.3-b152 Plugin", errMsg)
    );
  }
  
  static boolean canLaunch(@NotNull final ILaunchConfiguration configuration) throws CoreException {
    if (configuration == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    // A non-null message stops the launch before any options are built; the architecture check is
    // reached only when this returns null.
    final String errMsg = i.AA();
    if (errMsg != null) {
      showError(errMsg);
      return false;
    }
    final l yOptions = createOptions(configuration);
    if (yOptions.aCa.sN()) {
      final String msg =
          "Cannot launch: failed to detect JVM architecture\n" +
              "in order to supply appropriate profiler agent version.\n" +
              "\n" +
              "To solve the problem, explicitly set the JVM architecture\n" +
              "in the AlveRo plugin configuration settings.";
      showError(msg);
      return false;
    }
    return true;
  }

  @NotNull
  static <T extends ILaunchConfigurationDelegate> T createDelegate(@NotNull final String id) throws CoreException {
    if (id == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    T delegate = null;
    boolean found = false;
    try {
      final IConfigurationElement[] configurationElements =
          Platform.getExtensionRegistry().getConfigurationElementsFor(
              "org.eclipse.debug.core.launchConfigurationTypes");
      // The first element that has a delegate attribute and a matching id wins; an element with a
      // matching id but no delegate attribute is skipped.
      for (final IConfigurationElement ce : configurationElements) {
        if (ce.getAttribute("delegate") != null) {
          if (id.equals(ce.getAttribute("id"))) {
            delegate = (T)ce.createExecutableExtension("delegate");
            found = true;
            break;
          }
        }
      }
    } catch (final Throwable t) {
      // Any failure while reading the registry or creating the extension leaves found false, so it
      // ends in the not-found CoreException below.
      j.d(t);
    }
    if (found) {
      if (delegate == null) { throw new IllegalStateException("Method must not return null"); }
      return delegate;
    }
    String errMsg = "Launch delegate not found: id=" + id;
    j.a(errMsg);
    throw new CoreException(new Status(IStatus.ERROR, Plugin.getDefault().getBundle().getSymbolicName(), errMsg));
  }
}
