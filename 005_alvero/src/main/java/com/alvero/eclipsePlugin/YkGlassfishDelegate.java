/*
 * Acts as an Eclipse launch delegate that wraps another delegate, which is created from the
 * extension's "type" attribute in setInitializationData; that call must come before launch. On
 * launch it runs three checks in order: Plugin.canLaunch, a TPTP models bundle newer than 4.5.9,
 * and AlveRo being the selected server profiler after this class writes that preference and reads
 * it back. Each failed check returns without launching, and the second and third also show an
 * error. Only when all three pass is a working copy of the configuration handed to the wrapped
 * delegate, always in profile mode.
 */
package com.alvero.eclipsePlugin;

import com.alvero.checks.Nullable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Version;
import org.osgi.service.prefs.Preferences;

/**
 * Wraps a server launch delegate so the server starts in profile mode with AlveRo selected as the
 * server profiler.
 */
public final class YkGlassfishDelegate extends LaunchConfigurationDelegate implements
    IExecutableExtension
{
  /**
   * Stays null until setInitializationData runs, and launch dereferences it without a check.
   */
  private LaunchConfigurationDelegate delegate;

  @Nullable
  private static Version bundleVersion(String bundleName) {
    try {
      final State state = Platform.getPlatformAdmin().getState();
      if (state == null) {
        return null;
      }
      BundleDescription bundle = state.getBundle(bundleName, null);
      return bundle != null ? bundle.getVersion() : null;
    } catch (Exception e) {
      return null;
    }
  }

  public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
    throws CoreException
  {
    delegate = (LaunchConfigurationDelegate) Plugin.createDelegate(config.getAttribute("type"));
  }

  @Override
  public void launch(final ILaunchConfiguration configuration, final String mode,
      final ILaunch launch, final IProgressMonitor monitor) throws CoreException
  {
    if (!Plugin.canLaunch(configuration)) {
      return;
    }

    // GlassFish tools' bug: TPTP must be installed in order to profile the server
    final Version modelsBundleVersion = bundleVersion("org.eclipse.tptp.platform.models");
    // Version 4.5.9 compares equal, giving 0, which is below 1, so it is rejected too; 4.6.0
    // compares positive and passes.
    if (modelsBundleVersion == null
        || modelsBundleVersion.compareTo(new Version(4, 5, 9)) < 1)
    {
      final String message = "Cannot launch AlveRo Java Profiler:\n"
          + "\n" + "Oracle GlassFish Server Tools plugin has the following bug:\n"
          + "it requires that TPTP is installed in order to profile the server\n"
          + "even if another profiler is chosen.\n" + " \n" + "Possible solutions:\n"
          + "1) Install TPTP\n" + "  or\n"
          + "2) Use \"Profile local Java server or application...\" in AlveRo Java Profiler";
      Plugin.showError(message);
      return;
    }

    // select AlveRo as the server profiler
    try {
      // A failed write is ignored on purpose, because the read-back below decides whether the
      // launch goes on.
      Preferences preferences = new InstanceScope().getNode("org.eclipse.jst.server.core.internal.profilers");
      preferences.put("selected-profiler", "com.alvero.profiler.YkServerProfilerDelegate");
      preferences.flush();
    } catch (Exception e) { // ignored
    }

    // Launch goes on only if the stored value really names the AlveRo profiler; otherwise the
    // user is asked to select it manually.
    final String selectedProfiler =
        Platform.getPreferencesService().getString("org.eclipse.jst.server.core.internal.profilers",
            "selected-profiler", null, null);
    if (!"com.alvero.profiler.YkServerProfilerDelegate".equals(selectedProfiler))
    {
      final String message =
          "To use AlveRo Java Profiler\n"
              + "select it in Window | Preferences | Server | Profilers";
      Plugin.showError(message);
      return;
    }

    // The requested mode is discarded, so a run or debug request still starts the server in
    // profile mode.
    delegate.launch(configuration.getWorkingCopy(), ILaunchManager.PROFILE_MODE, launch, monitor);
  }
}
