package com.alvero.plugin.netbeans;

import com.alvero.ProfilerConfig;
import com.alvero.config.AgentConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The profiler home of the NetBeans plug-in's tests: ALVERO_HOME, target/nb-test-home (pom.xml).
 * Its .yjp folder holds the IDE-integration file naming two agent libraries (x86-64 and arm64) and
 * the profiler directory. Written once per JVM, before the plug-in reads it.
 */
final class NbTestHome {
    /**
     * ALVERO_HOME must be set by the build. If it is unset, getenv returns null, the File
     * constructor throws, and class initialisation fails.
     */
    static final File DIR = new File(System.getenv("ALVERO_HOME"));
    static final File PROFILER_DIR = new File(DIR, "profiler");
    static final File AGENT_X86_64 = new File(PROFILER_DIR, "bin/linux-x86-64/libyjpagent.so");
    static final File AGENT_ARM64 = new File(PROFILER_DIR, "bin/linux-arm-64/libyjpagent.so");
    static final String CONFIG = "agent-path.x86-64=" + AGENT_X86_64 + "\n" +
                                 "agent-path.arm64=" + AGENT_ARM64 + "\n" +
                                 "plugin-ide=netbeans\nplugin-version=2025.9.191\n" +
                                 "profiler-dir=" + PROFILER_DIR + "\n";

    static {
        try {
            AGENT_X86_64.getParentFile().mkdirs();
            AGENT_ARM64.getParentFile().mkdirs();
            // Empty files, since only their presence is checked.
            Files.write(AGENT_X86_64.toPath(), new byte[0]);
            Files.write(AGENT_ARM64.toPath(), new byte[0]);
            ProfilerConfig.settingsDir.mkdirs();
            writeConfig(CONFIG);
            // Called only after the file is written, so it reads these two agent paths.
            AgentConfig.getSupportedArchs();
        } catch (IOException e) {
            // Any failure here fails the class, and so every test that touches DIR.
            throw new ExceptionInInitializerError(e);
        }
    }

    static void writeConfig(String text) throws IOException {
        Files.write(AgentConfig.settingsFile.toPath(), text.getBytes("UTF-8"));
    }

    private NbTestHome() {
    }
}
