/*
 * Tests InstallationChecker against variants of the integration file, and ArchitectureDetector
 * against the running JVM's home. Each check rewrites the file through NbTestHome.writeConfig, and
 * the full config is written back after each test. checkInstallation returns null for a valid
 * install and message text otherwise.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ide.ArchitectureDetector;
import com.alvero.ide.InstallationChecker;
import com.alvero.ide.LaunchSettings;
import com.alvero.util.CpuArch;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IDE-integration file (ide2025_3.txt) is checked before a launch, and the JVM's CPU
 * architecture picks the agent library.
 */
@Tag("netbeans")
class InstallationTest {

    @AfterEach
    void restore() throws IOException {
        NbTestHome.writeConfig(NbTestHome.CONFIG);
    }

    @Test
    void checksTheIntegrationFile() throws IOException {
        File unused = NbTestHome.DIR;
        // With the full config every listed path exists, so the check returns null.
        assertNull(InstallationChecker.checkInstallation());

        // Only the arm64 path is swapped for a missing one, and the message names it, so each
        // listed library is checked on its own.
        NbTestHome.writeConfig(NbTestHome.CONFIG.replace(NbTestHome.AGENT_ARM64.getPath(), "/nowhere/libyjpagent.so"));
        assertTrue(InstallationChecker.checkInstallation().startsWith("\nProfiler agent library not found: /nowhere/libyjpagent.so"));

        NbTestHome.writeConfig(NbTestHome.CONFIG.replace("profiler-dir=" + NbTestHome.PROFILER_DIR, "profiler-dir=/nowhere"));
        // A missing profiler directory is reported under the cannot-launch heading instead.
        assertTrue(InstallationChecker.checkInstallation().startsWith("Cannot launch Acme Java Profiler:\nProfiler directory /nowhere does not exist."));

        // an integration file without any agent path counts as missing
        NbTestHome.writeConfig("profiler-dir=" + NbTestHome.PROFILER_DIR + "\n");
        assertTrue(InstallationChecker.checkInstallation().contains("ide2025_3.txt is missing or is obsolete"));
    }

    @Test
    void detectsTheArchitectureOfAJdk() {
        File unused = NbTestHome.DIR;
        LaunchSettings detected = new LaunchSettings();
        // Detecting from the test JVM's own home must give the architecture it runs on.
        ArchitectureDetector.applyDetectedArchitecture(detected, System.getProperty("java.home"));
        assertEquals(CpuArch.current(), detected.forcedArchitecture);

        // the user's choice is kept, and without a JDK nothing is detected
        LaunchSettings chosen = new LaunchSettings("force-architecture=arm64");
        ArchitectureDetector.applyDetectedArchitecture(chosen, System.getProperty("java.home"));
        // A forced architecture is kept, even though the JDK given could differ.
        assertEquals(CpuArch.ARM_64, chosen.forcedArchitecture);
        LaunchSettings none = new LaunchSettings();
        ArchitectureDetector.applyDetectedArchitecture(none, null);
        // A null home leaves the architecture unknown instead of guessing.
        assertTrue(none.forcedArchitecture.isUnknown());
    }
}
