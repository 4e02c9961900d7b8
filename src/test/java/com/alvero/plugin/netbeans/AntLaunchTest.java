/*
 * Tests ProfileAction.profile on fake Ant-based projects over a temp directory that holds a
 * minimal build.xml and nbproject/build-impl.xml. Before each test, the integration file is
 * rewritten, default launch settings with x86-64 forced are stored, and the recorded dialog
 * messages are cleared. The action writes two generated build files carrying the agent argument.
 * It then reports it cannot find the IDE's action provider, which marks where a launch stops in
 * these tests. Refusals and failures show up as messages, read back by index.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ide.LaunchSettings;
import com.alvero.plugin.netbeans.actions.ProfileAction;
import com.alvero.plugin.netbeans.settings.AlveRoProfilerSettings2;
import com.alvero.util.CpuArch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.Icon;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.project.support.ant.PropertyEvaluator;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The launch for an Ant-based Java project: the plug-in writes yjp-build.xml and
 * nbproject/yjp-build-impl.xml carrying the agent argument. Running the Ant target needs the IDE:
 * the action stops where it looks for the IDE's J2SEActionProvider.
 */
@Tag("netbeans")
class AntLaunchTest {
    /**
     * The only content is the import of build-impl.xml; the generated build file imports its own
     * copy instead.
     */
    static final String BUILD_XML = "<project name=\"demo\" default=\"run\"><import file=\"nbproject/build-impl.xml\"/></project>";
    /**
     * The java macrodef with a jvmarg line of ${run.jvmargs} is the spot where the agent argument
     * goes in.
     */
    private static final String BUILD_IMPL_XML = "<project name=\"demo-impl\">" +
        "<target name=\"-init-macrodef-java\"><macrodef name=\"java\"><sequential>" +
        "<java classname=\"demo.Main\"><jvmarg line=\"${run.jvmargs}\"/></java>" +
        "</sequential></macrodef></target></project>";

    @TempDir
    Path dir;

    @BeforeEach
    void settings() throws IOException {
        // Runs NbTestHome's static initialiser before anything reads the integration file.
        File unused = NbTestHome.DIR;
        // Rewritten because refusesWhatItCannotLaunch overwrites it and may fail before putting it
        // back.
        NbTestHome.writeConfig(NbTestHome.CONFIG);
        LaunchSettings settings = new LaunchSettings();
        // A forced architecture skips detection, so the x86-64 library is expected whatever JVM
        // runs the tests.
        settings.forcedArchitecture = CpuArch.X86_64;
        AlveRoProfilerSettings2.setExternalizedOptions(settings.serialize());
        // The message list is static and shared, so it is cleared to make index 0 this test's
        // first message.
        RecordingDialogs.messages.clear();
        Files.createDirectories(dir.resolve("nbproject"));
        Files.write(dir.resolve("build.xml"), BUILD_XML.getBytes("UTF-8"));
        Files.write(dir.resolve("nbproject/build-impl.xml"), BUILD_IMPL_XML.getBytes("UTF-8"));
    }

    @Test
    void writesTheBuildScriptsWithTheAgentArgument() throws IOException {
        ProfileAction.profile(new J2SEProject(FileUtil.toFileObject(dir.toFile())), "run", Lookup.EMPTY, null);

        String build = read("yjp-build.xml");
        assertTrue(build.contains("<import file=\"nbproject/yjp-build-impl.xml\"/>"), build);
        String impl = read("nbproject/yjp-build-impl.xml");
        // Default settings give the sampling mode and on_exit=snapshot. The agent argument is put
        // in front of ${run.jvmargs} in the same jvmarg line.
        assertTrue(impl.contains("<jvmarg line=\"-agentpath:" + NbTestHome.AGENT_X86_64 + "=sampling,app_name=YJPQUOTED"), impl);
        assertTrue(impl.contains(",on_exit=snapshot ${run.jvmargs}\"/>"), impl);
        // The generated build-impl copy removes itself when the build exits.
        assertTrue(impl.contains("<delete deleteonexit=\"true\" file=\"nbproject/yjp-build-impl.xml\""), impl);
        assertEquals("Error: cannot find J2SEActionProvider", RecordingDialogs.messages.get(0));
    }

    @Test
    void apacheNetBeansBuildImplIsPatchedAsText() throws IOException {
        // This product name makes the action patch build-impl as text, adding a separate jvmarg
        // value element and a delete after the java element. The finally block clears the property
        // so other tests take the default path.
        System.setProperty("netbeans.productversion", "Apache NetBeans IDE 23");
        try {
            ProfileAction.profile(new J2SEProject(FileUtil.toFileObject(dir.toFile())), "run", Lookup.EMPTY, null);
        } finally {
            System.clearProperty("netbeans.productversion");
        }
        String impl = read("nbproject/yjp-build-impl.xml");
        assertTrue(impl.contains("<jvmarg line=\"${run.jvmargs}\"/> <jvmarg value=\"-agentpath:" + NbTestHome.AGENT_X86_64 + "="), impl);
        assertTrue(impl.contains("</java> <delete file=\"yjp-build.xml\""), impl);
    }

    @Test
    void refusesWhatItCannotLaunch() throws IOException {
        // An integration file that names no agent path must stop the launch with a message.
        NbTestHome.writeConfig("profiler-dir=" + NbTestHome.PROFILER_DIR + "\n");
        ProfileAction.profile(new J2SEProject(FileUtil.toFileObject(dir.toFile())), "run", Lookup.EMPTY, null);
        assertTrue(((String) RecordingDialogs.messages.get(0)).startsWith("No valid Acme Java Profiler plugin configuration settings are found"));
        NbTestHome.writeConfig(NbTestHome.CONFIG);

        // The list is not cleared between the two calls, so the free-form refusal is message 1.
        // FreeformProject differs from J2SEProject only in its class name.
        ProfileAction.profile(new FreeformProject(FileUtil.toFileObject(dir.toFile())), "run", Lookup.EMPTY, null);
        assertTrue(((String) RecordingDialogs.messages.get(1)).startsWith("'Profile' action does not support free form projects"));
        // Neither refusal writes the generated build file.
        assertFalse(Files.exists(dir.resolve("yjp-build.xml")));
    }

    @Test
    void aLaunchWithAnUndetectedArchitectureStopsAtTheMessage() {
        // Without a forced architecture, detection runs. The project's platform.active names
        // "none", so detection fails and the action stops before the provider lookup, leaving a
        // single message.
        AlveRoProfilerSettings2.setExternalizedOptions(new LaunchSettings().serialize());
        ProfileAction.profile(new NoPlatformJ2SEProject(FileUtil.toFileObject(dir.toFile())), "run", Lookup.EMPTY, null);
        assertEquals(1, RecordingDialogs.messages.size(), String.valueOf(RecordingDialogs.messages));
        assertTrue(((String) RecordingDialogs.messages.get(0)).startsWith("Cannot launch: failed to detect JVM architecture"));
    }

    private String read(String path) throws IOException {
        // Reads a file under the temp project directory as UTF-8.
        return new String(Files.readAllBytes(dir.resolve(path)), "UTF-8");
    }

    /** Named like the IDE's Ant-based Java project, which the action recognises by its class name. */
    static class J2SEProject implements Project, ProjectInformation {
        private final FileObject dir;
        private final Object[] services;

        J2SEProject(FileObject dir, Object... services) {
            this.dir = dir;
            this.services = services;
        }

        public FileObject getProjectDirectory() {
            return dir;
        }

        public Lookup getLookup() {
            // The project itself comes first and the extra services after it, so a lookup for
            // Project or ProjectInformation finds this object.
            return new ProxyLookup(Lookups.fixed(this), Lookups.fixed(services));
        }

        public String getName() {
            return "demo";
        }

        public String getDisplayName() {
            return "Demo App";
        }

        public Icon getIcon() {
            return null;
        }

        public Project getProject() {
            // Serves as its own ProjectInformation, so it answers itself.
            return this;
        }

        public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
        }

        public void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        }
    }

    /** A project whose platform.active names no installed platform. */
    static final class NoPlatformJ2SEProject extends J2SEProject {
        NoPlatformJ2SEProject(FileObject dir) {
            super(dir);
        }

        /**
         * evaluate returns text unchanged, and getProperty reads the one-entry map, giving null
         * for any name but platform.active.
         */
        PropertyEvaluator evaluator() {
            return new PropertyEvaluator() {
                public String getProperty(String prop) {
                    return getProperties().get(prop);
                }

                public String evaluate(String text) {
                    return text;
                }

                public Map<String, String> getProperties() {
                    return Map.of("platform.active", "none");
                }

                public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
                }

                public void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
                }
            };
        }
    }

    /**
     * Behaves exactly like J2SEProject; only its class name differs, which the action rejects.
     */
    static final class FreeformProject extends J2SEProject {
        FreeformProject(FileObject dir) {
            super(dir);
        }
    }
}
