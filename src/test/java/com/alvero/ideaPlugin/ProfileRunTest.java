/*
 * Tests that MyRunner.patch adds exactly one -agentpath VM parameter to a Java run. That parameter
 * is built from the runner's settings string, the installed integration file, the project and run
 * names, and the IDE service port. The patch helper installs the IDE host, checks canRun for the
 * executor, takes settings from the runner and points JavaParameters at a fake Jdk. It then
 * returns the resulting VM parameter list. Each Jdk is a fake JDK home whose release file, or
 * linked launcher, decides which agent library is picked. Because one test deletes the integration
 * file, it is written again after every test.
 */
package com.alvero.ideaPlugin;

import com.alvero.config.AgentConfig;
import com.alvero.util.CpuArch;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkTypeId;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profile a run: MyRunner adds the agent to a Java run's VM parameters, for the JVM's architecture.
 */
class ProfileRunTest {
    /**
     * Shared root of every fake JDK home; each Jdk name is a subfolder, so two Jdk objects with
     * the same name reuse and rewrite the same folder.
     */
    static final File JDKS = new File("target/idea-test-jdks").getAbsoluteFile();

    /** A run configuration of project "demo" named "App", as IntelliJ hands it to the runner. */
    static final class Run implements RunConfiguration, ModuleRunProfile {
        public Project getProject() {
            // The returned project answers only its name, "demo", which the agent argument carries
            // as _ide_project_name=demo.
            return () -> "demo";
        }

        public String getName() {
            // Shows up in the agent argument as app_name=App.
            return "App";
        }
    }

    /** A JDK of the run: its java launcher, as the SDK type tells it. */
    static final class Jdk implements SdkTypeId, JavaSdkType {
        final File home;

        /**
         * With releaseArch it writes an empty launcher and a release file whose OS_ARCH line names
         * the architecture. With null it links bin/java to the running JVM's launcher, so the
         * architecture has to come from that JVM.
         */
        Jdk(String name, String releaseArch) throws IOException {
            home = new File(JDKS, name);
            File java = new File(home, "bin/java");
            java.getParentFile().mkdirs();
            // Clears a file or link left by an earlier run. createSymbolicLink fails on an
            // existing path, and Files.write on a leftover link would write through it into the
            // real launcher.
            java.delete();
            if (releaseArch != null) {
                Files.write(java.toPath(), new byte[0]);
                Files.write(new File(home, "release").toPath(), ("OS_ARCH=\"" + releaseArch + "\"\n").getBytes("UTF-8"));
            } else {
                Files.createSymbolicLink(java.toPath(), new File(System.getProperty("java.home"), "bin/java").toPath());
            }
        }

        /**
         * Ignores the sdk argument and always answers this fake home's bin/java, so the release
         * file beside it is what the runner sees.
         */
        public String getVMExecutablePath(Sdk sdk) {
            return new File(home, "bin/java").getPath();
        }
    }

    /**
     * One test deletes the settings file, so each test ends by writing it again for the tests
     * after it.
     */
    @AfterEach
    void restore() throws IOException {
        IdeaHost.writeIntegrationFile();
    }

    /**
     * Order matters here: the host is installed before the runner is made, and canRun must accept
     * MyExecutor's id. The settings' options string is replaced whole, and the lambda makes the
     * fake Jdk the run's JDK.
     */
    private static List<String> patch(String options, Jdk jdk) throws Exception {
        IdeaHost.install();
        MyRunner runner = new MyRunner();
        assertTrue(runner.canRun(MyExecutor.EXECUTOR_ID, new Run()));
        MySettings settings = runner.createConfigurationData(null);
        settings.myExternalizedOptions = options;
        JavaParameters parameters = new JavaParameters();
        parameters.setJdk(() -> jdk);
        runner.patch(parameters, settings, new Run(), true);
        return parameters.getVMParametersList().getList();
    }

    @Test
    void patchAddsTheAgentBuiltFromTheSettingsAndTheIntegrationFile() throws Exception {
        // startup=12 gives the tracing mode and the x86_64 release file picks AGENT_X86_64. The
        // additional-options2 value is appended last, after the IDE port.
        List<String> vmParameters = patch("startup=12\nadditional-options2=on_exit=snapshot,delay=5000\n", new Jdk("x64", "x86_64"));
        assertEquals(Collections.singletonList("-agentpath:" + IdeaHost.AGENT_X86_64
                + "=tracing,_ide_project_name=demo,app_name=App,profiler_dir=" + IdeaHost.PROFILER_DIR + ",ide_port=" + MyService.get().getPort()
                + ",on_exit=snapshot,delay=5000"), vmParameters);

        // without the settings of this runner, or without an installation, nothing is added
        JavaParameters parameters = new JavaParameters();
        // Null settings are refused with "Invalid settings." before anything reaches the
        // parameters.
        assertEquals("Invalid settings.", assertThrows(ExecutionException.class,
                () -> new MyRunner().patch(parameters, null, new Run(), true)).getMessage());
        // Removing the settings file makes the installation check fail; restore writes it back
        // after the test.
        AgentConfig.settingsFile.delete();
        String missing = assertThrows(ExecutionException.class,
                () -> new MyRunner().patch(parameters, new MySettings(), new Run(), true)).getMessage();
        assertTrue(missing.startsWith("No valid Acme Java Profiler plugin configuration settings are found:\nfile "), missing);
        // Both failures leave the VM parameter list empty, so a refused patch adds nothing.
        assertTrue(parameters.getVMParametersList().getList().isEmpty());
    }

    @Test
    void architectureComesFromTheReleaseFileElseFromTheJvm() throws Exception {
        // A release file naming aarch64 selects the arm64 library.
        assertTrue(patch("", new Jdk("arm", "aarch64")).get(0).startsWith("-agentpath:" + IdeaHost.AGENT_ARM64 + "="));
        // The norelease JDK links to this test's own JVM, so the expected library follows
        // CpuArch.current().
        File current = CpuArch.current() == CpuArch.ARM_64 ? IdeaHost.AGENT_ARM64 : IdeaHost.AGENT_X86_64;
        assertTrue(patch("", new Jdk("norelease", null)).get(0).startsWith("-agentpath:" + current + "="));
        // the user's choice wins over the JVM's
        assertTrue(patch("force-architecture=arm64", new Jdk("x64", "x86_64")).get(0).startsWith("-agentpath:" + IdeaHost.AGENT_ARM64 + "="));
    }
}
