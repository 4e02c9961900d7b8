/*
 * Runs the profile action on a real source file of a throwaway Ant project in a temporary folder,
 * with the recording services of the other test classes in place. The test first registers the
 * project with the owner query and stores the agent path and launch settings the action reads. It
 * then finds the action through the module's layer and calls it on the file's node. Last, it takes
 * the build file, targets and properties that the recording execution engine kept and runs them in
 * a plain Ant project, so the app's output and the agent's log show that the run was profiled.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ide.LaunchSettings;
import com.alvero.platform2.AgentLocator;
import com.alvero.plugin.netbeans.settings.AlveRoProfilerSettings2;
import com.alvero.util.CpuArch;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.module.api.AntProjectCookie;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.modules.java.j2seproject.J2SEActionProvider;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.XMLFileSystem;
import org.openide.loaders.DataObject;
import org.openide.util.SharedClassObject;
import org.openide.util.actions.CookieAction;
import org.openide.util.lookup.Lookups;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Profile with AlveRo" on one file of an Ant-based Java project, as the IDE runs it: the action that
 * the module's layer registers for Java files, on the file's node. What the IDE's Ant is handed then
 * runs in Apache Ant, and starts the app with the agent stand-in of the install layout.
 */
@Tag("netbeans")
class ProfileFileIT {
    static final String ACTION = "Actions/Profile/com-alvero-plugin-netbeans-actions2-ProfileAction.instance";
    /**
     * A minimal build-impl: run-single compiles only the files named by javac.includes into
     * build/classes, then forks a JVM for run.class whose jvmarg line comes from run.jvmargs,
     * which defaults to empty. The assertion after the action expects the generated
     * yjp-build-impl.xml to put -agentpath on that jvmarg.
     */
    static final String BUILD_IMPL_XML = "<project name=\"demo-impl\"><property name=\"run.jvmargs\" value=\"\"/>" +
        "<target name=\"-init-macrodef-java\"><macrodef name=\"runjava\"><attribute name=\"classname\"/><sequential>" +
        "<java classname=\"@{classname}\" classpath=\"build/classes\" fork=\"true\" failonerror=\"true\"><jvmarg line=\"${run.jvmargs}\"/></java>" +
        "</sequential></macrodef></target>" +
        "<target name=\"run-single\" depends=\"-init-macrodef-java\"><mkdir dir=\"build/classes\"/>" +
        "<javac srcdir=\"src\" destdir=\"build/classes\" includes=\"${javac.includes}\" includeantruntime=\"false\"/>" +
        "<runjava classname=\"${run.class}\"/></target></project>";

    @TempDir
    Path dir;

    @Test
    void runsTheFileWithTheAgent() throws Exception {
        // The project layout the action expects: build.xml, nbproject/build-impl.xml and one
        // source file, App, which prints the line that the Ant run is later checked for.
        Files.createDirectories(dir.resolve("nbproject"));
        Files.createDirectories(dir.resolve("src"));
        Files.write(dir.resolve("build.xml"), AntLaunchTest.BUILD_XML.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("nbproject/build-impl.xml"), BUILD_IMPL_XML.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("src/App.java"), "public class App { public static void main(String[] a) { System.out.println(\"App ran\"); } }".getBytes(StandardCharsets.UTF_8));
        String agent = AgentLocator.getDefaultAgentPath();
        // The test IDE home's config: the agent path, keyed by the current CPU architecture's
        // name, and the profiler folder from the yk.installation.dir system property.
        NbTestHome.writeConfig("agent-path." + CpuArch.current().getName() + "=" + agent + "\nprofiler-dir=" + System.getProperty("yk.installation.dir") + "\n");
        LaunchSettings settings = new LaunchSettings();
        settings.forcedArchitecture = CpuArch.current();
        // The agent writes its log to this file, and the last assertion looks in it for its init
        // line.
        settings.setAdditionalOptions("logfile=" + dir.resolve("agent.log"));
        AlveRoProfilerSettings2.setExternalizedOptions(settings.serialize());
        FileObject projectDir = FileUtil.toFileObject(dir.toFile());
        // Once this is set, OwnerQuery reports the file's project; the action provider works from
        // the src folder.
        OwnerQuery.project = new AntLaunchTest.J2SEProject(projectDir, new J2SEActionProvider(projectDir.getFileObject("src")));

        // Reads layer.xml from the class path as its own XMLFileSystem, so the test checks the
        // registrations as the module ships them.
        FileSystem layer = new XMLFileSystem(getClass().getResource("/com/alvero/plugin/netbeans/layer.xml"));
        // Each of the four MIME folders must hold a shadow whose originalFile attribute points at
        // ACTION.
        for (String type : new String[]{"x-java", "x-form", "x-jsp", "html"}) {
            assertEquals(ACTION, layer.findResource("Loaders/text/" + type + "/Actions/com-alvero-plugin-netbeans-actions2-ProfileAction.shadow").getAttribute("originalFile"));
        }
        Class<?> actionClass = Class.forName(layer.findResource(ACTION).getName().replace('-', '.'));
        // Passing true makes findObject create the singleton when none exists yet.
        CookieAction action = (CookieAction) SharedClassObject.findObject(actionClass.asSubclass(SharedClassObject.class), true);
        DataObject app = DataObject.find(projectDir.getFileObject("src/App.java"));
        // invokeAndWait runs the action on the event thread and returns only after it ends, so the
        // Ant run is already recorded when the assertions below read it.
        EventQueue.invokeAndWait(() -> action.createContextAwareInstance(Lookups.singleton(app.getNodeDelegate())).actionPerformed(null));

        // The last recorded Ant run must use yjp-build.xml in the project folder, run only
        // run-single and compile and run App.
        assertEquals(dir.resolve("yjp-build.xml").toFile(), ((AntProjectCookie) RecordingEngine.antRun("pcookie")).getFile());
        @SuppressWarnings("unchecked") List<String> targets = (List<String>) RecordingEngine.antRun("targetNames");
        @SuppressWarnings("unchecked") Map<String, String> properties = (Map<String, String>) RecordingEngine.antRun("properties");
        assertEquals(List.of("run-single"), targets);
        assertEquals("App.java", properties.get("javac.includes"));
        assertEquals("App", properties.get("run.class"));
        String impl = new String(Files.readAllBytes(dir.resolve("nbproject/yjp-build-impl.xml")), StandardCharsets.UTF_8);
        // The generated build-impl must start the app with -agentpath for this agent, followed by
        // its options.
        assertTrue(impl.contains("<jvmarg line=\"-agentpath:" + agent + "="), impl);

        // One buffer receives both of the logger's streams at INFO level. It serves as the failure
        // message and is searched for the app's output.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(output, true));
        logger.setErrorPrintStream(new PrintStream(output, true));
        logger.setMessageOutputLevel(org.apache.tools.ant.Project.MSG_INFO);
        org.apache.tools.ant.Project ant = new org.apache.tools.ant.Project();
        ant.addBuildListener(logger);
        // Setting the recorded properties as user properties makes them take precedence over the
        // build files' own property definitions.
        properties.forEach(ant::setUserProperty);
        ant.init();
        // Relative paths such as src and build/classes then resolve inside the temporary project
        // folder.
        ant.setBaseDir(dir.toFile()); // not the basedir system property of the test's JVM
        ProjectHelper.configureProject(ant, dir.resolve("yjp-build.xml").toFile());
        // Runs the recorded targets in order. If Ant throws, the failure message is its captured
        // output.
        assertDoesNotThrow(() -> ant.executeTargets(new Vector<>(targets)), output::toString);
        assertTrue(output.toString().contains("App ran"), output.toString());
        String log = new String(Files.readAllBytes(dir.resolve("agent.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Core.init: OK"), log);
    }
}
