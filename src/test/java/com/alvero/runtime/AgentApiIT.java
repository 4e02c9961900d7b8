/*
 * Before all tests, starts one app JVM with the agent and a startup trigger, waits for its "ready"
 * line and looks up the agent's API port from the marker of the app's pid. The v3 and v2
 * controller tests share that app, its profiling state and its snapshot folder, so each test reads
 * back only what it set itself. The self() test starts a separate JVM. After all tests, the app is
 * killed.
 */
package com.alvero.runtime;

import com.alvero.Natives;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.controller.ControllerException;
import com.alvero.api.controller.v2.CpuProfilingSettings;
import com.alvero.api.controller.v3.AllocationProfilingMode;
import com.alvero.api.controller.v3.AllocationProfilingOptions;
import com.alvero.api.controller.v3.CaptureSnapshotOptions;
import com.alvero.api.controller.v3.Controller;
import com.alvero.api.controller.v3.CpuProfilingMode;
import com.alvero.api.controller.v3.CpuProfilingOptions;
import com.alvero.api.controller.v3.JfrOptions;
import com.alvero.api.controller.v3.SnapshotType;
import com.alvero.api.controller.v3.Status;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The controllers (v3, v2) against the agent's API that the agent stand-in serves in an app run with it, at
 * the port of the app's marker (read as the attach tool reads it); and self() inside such an app.
 */
class AgentApiIT {
    /**
     * Set through the controller and expected back word for word.
     */
    static final String TRIGGERS = "TimerListener delay=10m maxTriggerCount=1\n  StartCallCounting\n";
    /**
     * Class names of two built-in probes whose activity modes the v3 test sets.
     */
    static final String FILES = "com.alvero.probes.builtin.FilesLW";
    static final String OPEN_JPA = "com.alvero.probes.builtin.JPA_OpenJPA";

    @TempDir
    static Path dir;
    static Process app;
    static int port;

    @BeforeAll
    static void startApp() throws Exception {
        Path triggers = Files.write(dir.resolve("triggers.txt"), "JvmStartListener\n  StartMonitorProfiling\n".getBytes(StandardCharsets.UTF_8));
        // In "wait" mode the app prints "ready" and then sleeps 60 seconds, so every test that
        // uses it must finish within that time.
        app = AgentRuntimeIT.app("app_name=ApiApp,logfile=" + dir.resolve("agent.log") + ",dir=" + dir.resolve("snapshots")
            + ",triggers=" + triggers, "wait").start();
        // The app prints "ready" only once main runs, which happens after the agent has loaded.
        AgentRuntimeIT.readUntil(new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8)), "ready");
        // The native library must be loaded before the marker lookup. The pid is narrowed to int
        // for that call.
        Natives.loadNativeLibrary();
        port = Natives.getPortFromMarker((int) app.pid());
    }

    @AfterAll
    static void endApp() {
        // Without this the app would keep sleeping until its 60 seconds are up.
        app.destroyForcibly();
    }

    static void assertSnapshot(String path, String suffix) {
        // Fails when the path has another suffix, or when the file is missing or empty, since a
        // missing file reports length 0.
        assertTrue(path.endsWith(suffix) && new File(path).length() > 0, path);
    }

    @Test
    void v3ControlsTheApp() throws Exception {
        // Connects to the app by the port taken from its marker.
        Controller controller = Controller.newBuilder().host("localhost").port(port).build();
        Status status = controller.getStatus();
        assertEquals(app.pid(), status.getPid());
        assertEquals("ApiApp", status.getAppName());
        // Started by the startup trigger's action, through the agent's natives.
        assertTrue(status.isMonitorProfiling());

        // Starts CPU sampling and heap-sampling allocation profiling, reads both modes back, stops
        // both and expects neither to be active.
        controller.startCpuProfiling(new CpuProfilingOptions().setMode(CpuProfilingMode.SAMPLING));
        controller.startAllocationProfiling(new AllocationProfilingOptions().setMode(AllocationProfilingMode.HEAP_SAMPLING));
        status = controller.getStatus();
        assertEquals(CpuProfilingMode.SAMPLING, status.getCpuProfilingOptions().getMode());
        assertEquals(AllocationProfilingMode.HEAP_SAMPLING, status.getAllocationProfilingOptions().getMode());
        controller.stopCpuProfiling();
        controller.stopAllocationProfiling();
        status = controller.getStatus();
        assertFalse(status.isCpuProfiling() || status.isAllocationProfiling());

        // The triggers must read back unchanged.
        controller.setTriggers(TRIGGERS, false);
        assertEquals(TRIGGERS, controller.getTriggers());

        // FILES set OFF and OPEN_JPA set AUTO must read back that way, while HBaseLW, left
        // untouched, reads ON.
        controller.setProbeActivityModes(Map.of(FILES, ProbeActivityMode.OFF, OPEN_JPA, ProbeActivityMode.AUTO));
        Map<? extends String, ? extends ProbeActivityMode> modes = controller.getProbeActivityModes();
        assertEquals(ProbeActivityMode.OFF, modes.get(FILES));
        assertEquals(ProbeActivityMode.AUTO, modes.get(OPEN_JPA));
        assertEquals(ProbeActivityMode.ON, modes.get("com.alvero.probes.builtin.HBaseLW"));

        // A JFR config named "default" must exist before it can be used to start JFR.
        assertTrue(controller.getJfrConfigs().stream().anyMatch(config -> "default".equals(config.getName())));
        controller.startJfr(new JfrOptions().setConfigName("default"));
        assertTrue(controller.getStatus().isJfr());
        // Each capture returns the snapshot's path, which must have the suffix of its type and a
        // non-empty file.
        assertSnapshot(controller.captureSnapshot(new CaptureSnapshotOptions().setType(SnapshotType.JFR)), ".jfr");
        assertSnapshot(controller.captureSnapshot(new CaptureSnapshotOptions().setType(SnapshotType.HPROF)), ".hprof");
        assertTrue(controller.getJvmTelemetry().getTotalHeapSize() > 0);
    }

    @Test
    void v2ControlsTheApp() throws Exception {
        // The v2 controller, on the same port as the v3 one.
        var controller = com.alvero.api.controller.v2.Controller.newBuilder().host("localhost").port(port).build();
        controller.startSampling(new CpuProfilingSettings());
        var status = controller.getStatus();
        assertEquals(app.pid(), status.getPid());
        assertTrue(status.isSampling());
        controller.stopCpuProfiling();
        assertFalse(controller.getStatus().isCpuProfiling());
        // The HPROF capture works through v2.
        assertSnapshot(controller.captureHprofSnapshot(), ".hprof");

        // The profiler's own snapshot formats are the profiling engine's: the agent's error, and no file stays.
        ControllerException e = assertThrows(ControllerException.class, controller::capturePerformanceSnapshot);
        // The error text carries the HTTP-style status and the agent's reason.
        assertTrue(e.getMessage().startsWith("status=500;") && e.getMessage().contains("captures no performance snapshots"), e.getMessage());
        // The v3 test also writes snapshots into this folder, but only .jfr and .hprof, so any
        // .snapshot file would come from this capture.
        try (Stream<Path> files = Files.list(dir.resolve("snapshots"))) {
            assertTrue(files.noneMatch(file -> file.toString().endsWith(".snapshot")));
        }
    }

    @Test
    void selfFindsTheAgentOfItsOwnJvm() throws Exception {
        // This JVM is separate from the shared app. In "self" mode it asks its own agent for its
        // status and prints it.
        Process self = AgentRuntimeIT.app("logfile=" + dir.resolve("self.log"), "self").start();
        try {
            // Reading to end of stream before waitFor keeps the child from blocking on a full
            // output pipe.
            String output = new String(self.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(self.waitFor(60, TimeUnit.SECONDS));
            assertTrue(output.contains("self: " + self.pid() + "\n"), output);
        } finally {
            // Kills the process if an assertion failed while it was still running.
            self.destroyForcibly();
        }
    }
}
