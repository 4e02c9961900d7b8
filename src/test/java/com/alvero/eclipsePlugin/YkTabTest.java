/*
 * Runs YkTab on a real SWT shell. The tab is filled from settings stored as XML in a map-backed
 * launch configuration and then applied back to that configuration. The test expects the same XML,
 * so every value set here must survive the trip through the tab's widgets.
 */
package com.alvero.eclipsePlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvero.agentconfig2.AllocationMode;
import com.alvero.agentconfig2.CpuMode;
import com.alvero.agentconfig2.IdeIntegration;
import com.alvero.agentconfig2.ProfilerSettings;
import com.alvero.agentconfig2.ThreadChoice;
import com.alvero.util.Architecture;

import java.util.Map;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class YkTabTest {
  @Test
  void tabReadsTheStoredSettingsAndSavesThemBackUnchanged() throws Exception {
    // Creating a Shell needs an X display, so the test is skipped when DISPLAY is not set.
    Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display: run under xvfb-run");
    IdeIntegration.write();
    ProfilerSettings stored = new ProfilerSettings();
    stored.cpu = CpuMode.CALL_COUNTING;
    stored.allocation = AllocationMode.BCI;
    stored.thread = ThreadChoice.STATES;
    stored.forceArch = Architecture.ARM_64;
    stored.launchUi = false;
    // setAdvancedOptions trims the space after the comma, so the stored XML holds the options
    // without it.
    stored.setAdvancedOptions("delay=5000, on_exit=snapshot");
    ILaunchConfigurationWorkingCopy configuration =
        TestLaunchConfiguration.of("Demo Launch", Map.of(YkTab.PROP_OPTIONS, stored.toXml()));
    Shell shell = new Shell(Display.getDefault());
    YkTab tab = new YkTab();
    try {
      tab.createControl(shell);
      tab.initializeFrom(configuration);
      // Cleared so that the final check can only pass if performApply wrote the XML back.
      configuration.setAttribute(YkTab.PROP_OPTIONS, "");
      tab.performApply(configuration);
    } finally {
      // Disposed in finally, the tab before the shell, so the widgets are freed even when a step
      // throws.
      tab.dispose();
      shell.dispose();
    }
    // The default "" is what getAttribute returns when the attribute is missing.
    assertEquals(stored.toXml(), configuration.getAttribute(YkTab.PROP_OPTIONS, ""));
  }
}
