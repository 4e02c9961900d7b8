package com.alvero.plugin.netbeans;

import com.alvero.plugin.netbeans.actions.ProfileAction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.apache.tools.ant.module.api.AntProjectCookie;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.netbeans.spi.project.ActionProvider;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J2EE servers: the plug-in swaps the default lookup's Profiler for its wrapper, which delegates
 * while enabled and stands in for the IDE's profiler otherwise; a web project's profile target
 * starts its server in profile mode while the wrapper stands in. The swap stays for the JVM, so the
 * test that finds the original Profiler comes first.
 */
@Tag("netbeans")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PatchedProfilerTest {

    @AfterEach
    void enable() {
        // The flag is static and outlives each test, so every test leaves it enabled for the next
        // one.
        PatchedProfiler.enabled = true;
    }

    @Test
    @Order(1)
    void swapsTheLookupsProfilerAndDelegatesWhileEnabled() {
        // The cast holds only while the lookup still has the profiler from META-INF/services. The
        // swap lasts for the JVM, so this test must run first.
        RecordingProfiler original = (RecordingProfiler) Lookup.getDefault().lookup(Profiler.class);
        assertTrue(PatchedProfiler.patchLookup());
        Profiler patched = Lookup.getDefault().lookup(Profiler.class);
        assertTrue(patched instanceof PatchedProfiler, String.valueOf(patched));
        // patching again keeps the one wrapper
        assertTrue(PatchedProfiler.patchLookup());
        assertSame(patched, Lookup.getDefault().lookup(Profiler.class));

        // 7 is what RecordingProfiler returns, so this shows that the enabled wrapper delegates.
        assertEquals(7, patched.getState());
        patched.attachProfiler(Collections.emptyMap());
        assertEquals(1, original.attached);

        PatchedProfiler.enabled = false;
        // Disabled, the wrapper answers with a state of its own instead of the delegate's 7.
        assertEquals(3, patched.getState());
        assertTrue(patched.attachProfiler(Collections.emptyMap()));
        // The count stays at 1: the disabled wrapper does not call the original, and it returns
        // true where the original returns false.
        assertEquals(1, original.attached);
        // Disabled, shutdown returns the wrapper itself as the stop's ProgressObject.
        ProgressObject stop = patched.shutdown();
        assertSame(patched, stop);
        List<ProgressEvent> events = new ArrayList<>();
        stop.addProgressListener(events::add); // the completed stop is replayed to a late listener
        // The event may come from another thread. The wait is capped at 10 s, after which get(0)
        // fails instead of the test hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) Thread.yield();
        assertEquals(CommandType.STOP, events.get(0).getDeploymentStatus().getCommand());
        assertTrue(events.get(0).getDeploymentStatus().isCompleted());
    }

    @Test
    void webProjectsTargetStartsTheServerInProfileModeWhileTheWrapperStandsIn(@TempDir Path dir) throws Exception {
        // The plug-in's configuration must be in the test home before the action builds its
        // target.
        NbTestHome.writeConfig(NbTestHome.CONFIG);
        Files.write(dir.resolve("build.xml"), AntLaunchTest.BUILD_XML.getBytes(StandardCharsets.UTF_8));
        WebProject project = new WebProject(FileUtil.toFileObject(dir.toFile()));
        // Nothing runs here: RecordingEngine only keeps the Ant run, and the assertions read what
        // it was handed.
        ProfileAction.profile(project, ActionProvider.COMMAND_RUN, project.getLookup(), null);

        String build = new String(Files.readAllBytes(dir.resolve("yjp-build.xml")), StandardCharsets.UTF_8);
        assertTrue(build.contains("<target description=\"Profile Java server\" name=\"yjp-profile-j2ee\">"), build);
        assertTrue(build.contains("<nbstartserver profilemode=\"true\"/>"), build);
        assertEquals(dir.resolve("yjp-build.xml").toFile(), ((AntProjectCookie) RecordingEngine.antRun("pcookie")).getFile());
        assertEquals(List.of("yjp-profile-j2ee"), RecordingEngine.antRun("targetNames"));
        // while the target runs, the server's profile-mode start gets the settings from the wrapper
        assertTrue(ServerRegistry.getProfiler() instanceof PatchedProfiler);
        // The wrapper stays disabled for as long as the recorded run has not ended.
        assertFalse(PatchedProfiler.enabled);
        // Ending the recorded tasks ends the Ant run. The wrapper is then re-enabled, possibly on
        // another thread, hence the bounded wait.
        RecordingEngine.finish();
        long deadline = System.currentTimeMillis() + 10000;
        while (!PatchedProfiler.enabled && System.currentTimeMillis() < deadline) Thread.yield();
        assertTrue(PatchedProfiler.enabled);
    }

    /** Named like the IDE's web project, which the action recognises by its class name. */
    static final class WebProject extends AntLaunchTest.J2SEProject {
        WebProject(FileObject dir) {
            super(dir);
        }
    }
}
