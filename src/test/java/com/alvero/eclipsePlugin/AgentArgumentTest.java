package com.alvero.eclipsePlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvero.agentconfig2.AgentConfig;
import com.alvero.agentconfig2.CpuMode;
import com.alvero.agentconfig2.IdeIntegration;
import com.alvero.agentconfig2.JvmArchDetector;
import com.alvero.agentconfig2.ProfilerSettings;
import com.alvero.util.Architecture;
import com.alvero.util.Quoter;

import org.junit.jupiter.api.Test;

/**
 * The agent VM argument for a profiled launch, built as Plugin.getVmParameter builds it once Eclipse has named the
 * launch's JVM: from the settings stored in the launch (YkTab's XML) and the IDE-integration file, with the port of
 * the navigation server that YkStartup started.
 */
class AgentArgumentTest {
  @Test
  void agentArgumentCarriesTheModesProjectProfilerDirAndServerPort() throws Exception {
    IdeIntegration.write();
    ProfilerSettings stored = new ProfilerSettings();
    stored.cpu = CpuMode.TRACING;
    // Plugin.getDefault is read only after these two calls. Its controller's port is what goes
    // into the argument.
    new Plugin();
    new YkStartup().earlyStartup();
    try {
      int port = Plugin.getDefault().controller.getPort();
      ProfilerSettings settings = new ProfilerSettings(stored.toXml());
      // Settings made from XML carry no architecture until the running JVM's one is detected and
      // forced.
      JvmArchDetector.detectArchitecture(settings, System.getProperty("java.home"));
      String argument = new AgentConfig(settings, "demo", "Demo Launch", port)
          .toCommandLine(AgentConfig.QuoteStyle.QUOTE_SPACES_ON_UNIX);

      assertEquals(Architecture.current(), settings.forceArch);
      // QUOTE_SPACES_ON_UNIX escapes the library path's space with a backslash. Option values go
      // through Quoter. Modes never set appear with their defaults.
      assertEquals("-agentpath:" + IdeIntegration.agentLibrary(Architecture.current()).getPath().replace(" ", "\\ ")
          + "=cpu=tracing,alloc=off,exceptions=on,jfr=off,monitors=off,telemetry=on,threads=full,time=wall,"
          + "_ide_project_name=demo,app_name=" + Quoter.quote("Demo Launch")
          + ",profiler_dir=" + Quoter.quote(IdeIntegration.PROFILER_DIR.getPath())
          + ",ide_port=" + port + ",on_exit=snapshot", argument);
    } finally {
      // Closed so the server does not outlive this test.
      Plugin.getDefault().controller.close();
    }
  }
}
