/*
 * Launches the wrapped server delegate, created from the extension's "type" attribute, in profile
 * mode after three checks. The checks are Plugin.canLaunch, a version of the bundle
 * "org.eclipse.tptp.platform.models" above 4.5.9, and the server profiler preference naming this
 * plugin's server profiler delegate. The preference is written first and then read back, so the
 * launch goes ahead only if the stored selection took effect. Any failed check shows an error and
 * returns without launching.
 */
package com.alvero.eclipse34Plugin;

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
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Version;
import org.osgi.service.prefs.Preferences;

/**
 * GlassFish server launch delegate that selects the AlveRo server profiler and launches the wrapped delegate
 * in profile mode.
 */
public final class YkGlassfishDelegate extends LaunchConfigurationDelegate implements IExecutableExtension {
  
  private LaunchConfigurationDelegate delegate;
  
  @Nullable
  private static Version findBundleVersion(final String symbolicName) {
    final State state;
    try {
      state = Platform.getPlatformAdmin().getState();
      if (state == null) return null;
      final BundleDescription bundleDescription = state.getBundle(symbolicName, null);
      return (bundleDescription != null) ? bundleDescription.getVersion() : null;
    } catch(final Exception __) {}
    return null;
  }
  
  public void setInitializationData(final IConfigurationElement config, final String propertyName, final Object data) throws CoreException {
    delegate = Plugin.createDelegate(config.getAttribute("type"));
  }

  /* (non-Javadoc)
   * 
   * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String,
   *      org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)
   */
  public void launch(
    final ILaunchConfiguration configuration, final String __, final ILaunch launch, final IProgressMonitor monitor
  ) throws CoreException {
    if (!Plugin.canLaunch(configuration)) return;
    final Version version = findBundleVersion("org.eclipse.tptp.platform.models");
    // "< 1" rejects equal as well as lower versions: 4.5.9 compares as 0 and stops, while 4.6.0
    // compares positive and goes on; a missing bundle also stops.
    if ((version == null) || (version.compareTo(new Version(4, 5, 9)) < 1)) {
      Plugin.showError("Cannot launch AlveRo Java Profiler:\n\n" +
          "Oracle GlassFish Server Tools plugin has the following bug:\n" +
          "it requires that TPTP is installed in order to profile the server\n" +
          "even if another profiler is chosen.\n" +
          " \n" +
          "Possible solutions:\n" +
          "1) Install TPTP\n" + 
          "  or\n" +
          "2) Use \"Profile local Java server or application...\" in AlveRo Java Profiler"
      );
      return;
    }
    
    // Make YkProfiler the default profiler delegate
    try {
      // Writes the instance-scope selection and flushes it to storage; any exception is swallowed,
      // and the read-back below decides.
      final Preferences serverProfilersNode = new InstanceScope().getNode("org.eclipse.jst.server.core.internal.profilers");
      serverProfilersNode.put("selected-profiler", "com.alvero.profiler.YkServerProfilerDelegate");
      serverProfilersNode.flush();
    } catch (final Exception eHack) {}
    // With a null default, a missing preference also fails this comparison and shows the hint.
    if (!"com.alvero.profiler.YkServerProfilerDelegate".equals(Platform.getPreferencesService().getString(
      "org.eclipse.jst.server.core.internal.profilers", "selected-profiler", null, null)))
    {
      Plugin.showError(
        "To use AlveRo Java Profiler\n" +
        "select it in Window | Preferences | Server | Profilers"
      );
      return;
    }

    // The working copy goes to the wrapped delegate in PROFILE_MODE, whatever mode was passed in.
    delegate.launch(configuration.getWorkingCopy(), ILaunchManager.PROFILE_MODE, launch, monitor);
  }
}
