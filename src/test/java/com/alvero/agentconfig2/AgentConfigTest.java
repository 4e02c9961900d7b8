/*
 * Checks how AgentConfig turns ProfilerSettings into an agent option string and an -agentpath
 * command line, and how architecture detection and the install check behave. IdeIntegration.write
 * runs before each test, so every test starts from the files it writes; the install check test
 * deletes one of them and relies on that rewrite for the tests after it.
 */
package com.alvero.agentconfig2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.util.Architecture;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgentConfigTest {
  @BeforeEach
  void install() throws Exception {
    IdeIntegration.write();
  }

  @Test
  void optionsFollowTheChosenModesAndLeaveOutWhatIsNotSet() {
    ProfilerSettings settings = new ProfilerSettings();
    settings.forceArch = Architecture.ARM_64;
    settings.monitor = MonitorMode.ON;
    settings.telemetry = TelemetryChoice.OFF;
    settings.thread = ThreadChoice.OFF;
    settings.time = TimeChoice.CPU;
    settings.launchUi = false;
    settings.setAdvancedOptions("");
    AgentConfig config = new AgentConfig(settings, "", "app", 10001);

    // Options appear in a fixed key order; the empty first constructor argument and the empty
    // advanced options add no entries, while app becomes app_name.
    assertEquals("cpu=sampling,alloc=off,exceptions=on,jfr=off,monitors=on,telemetry=off,threads=off,time=cpu,app_name=app",
        config.buildOptions());
    // With QUOTE_NOTHING, neither the library path nor the options are quoted.
    assertEquals("-agentpath:" + IdeIntegration.agentLibrary(Architecture.ARM_64) + "=" + config.buildOptions(),
        config.toCommandLine(AgentConfig.QuoteStyle.QUOTE_NOTHING));
  }

  @Test
  void anArchitectureWithoutAgentLibraryIsRefused() {
    ProfilerSettings settings = new ProfilerSettings();
    settings.forceArch = Architecture.RISCV_64;
    // The constructor refuses RISCV_64, and the message names the architecture in lower case.
    assertEquals("Unsupported CPU architecture: riscv64",
        assertThrows(RuntimeException.class, () -> new AgentConfig(settings, "p", "a", 1)).getMessage());
  }

  @Test
  void architectureDetectionKeepsTheUsersChoice() {
    ProfilerSettings settings = new ProfilerSettings();
    // With no java home, detection sets UNKNOWN; with a real java home, a preset ARM_64 is left as
    // it is.
    JvmArchDetector.detectArchitecture(settings, null);
    assertEquals(Architecture.UNKNOWN, settings.forceArch);
    settings.forceArch = Architecture.ARM_64;
    JvmArchDetector.detectArchitecture(settings, System.getProperty("java.home"));
    assertEquals(Architecture.ARM_64, settings.forceArch);
  }

  @Test
  void installCheckNamesAMissingAgentLibrary() {
    assertNull(ProfilerInstallCheck.findProblem());
    File library = IdeIntegration.agentLibrary(Architecture.ARM_64);
    // Deleting the ARM 64 library that install wrote makes findProblem report its path instead of
    // null.
    library.delete();
    assertTrue(ProfilerInstallCheck.findProblem().contains("Profiler agent library not found: " + library));
  }
}
