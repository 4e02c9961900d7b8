package com.alvero.api.controller;

import com.alvero.api.controller.v2.AllocationProfilingSettings;
import com.alvero.api.controller.v2.CpuProfilingSettings;
import com.alvero.api.controller.v3.AllocationProfilingMode;
import com.alvero.api.controller.v3.AllocationProfilingOptions;
import com.alvero.api.controller.v3.Controller;
import com.alvero.api.controller.v3.CpuProfilingMode;
import com.alvero.api.controller.v3.CpuProfilingOptions;
import com.alvero.api.controller.v3.Status;
import com.alvero.runtime.AgentApiServer;
import com.alvero.runtime.Core;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The v3 and v2 controllers against the agent's API stand-in, started in this JVM: the commands that need no
 * native agent library, and the error paths the controllers check.
 */
class ControllerTest {
    private static final long PID = ProcessHandle.current().pid();
    private static int ourPort;

    @BeforeAll
    static void startAgentApi() {
        Core.ourAppName = "ControllerTest";
        ourPort = AgentApiServer.start("127.0.0.1", 0);
        assertTrue(ourPort > 0);
    }

    @AfterAll
    static void stopAgentApi() {
        AgentApiServer.stop();
    }

    @Test
    void v3ReadsStatusAndStartsAndStopsProfiling() throws Exception {
        Controller controller = Controller.newBuilder().host("localhost").port(ourPort).build();
        Status status = controller.getStatus();
        assertEquals(PID, status.getPid());
        assertEquals("ControllerTest", status.getAppName());

        controller.startCpuProfiling(new CpuProfilingOptions().setMode(CpuProfilingMode.TRACING));
        controller.startAllocationProfiling(new AllocationProfilingOptions().setMode(AllocationProfilingMode.COUNTING));
        status = controller.getStatus();
        assertTrue(status.isCpuProfiling() && status.isAllocationProfiling());
        assertEquals(CpuProfilingMode.TRACING, status.getCpuProfilingOptions().getMode());
        assertEquals(AllocationProfilingMode.COUNTING, status.getAllocationProfilingOptions().getMode());
        controller.stopCpuProfiling();
        controller.stopAllocationProfiling();
        status = controller.getStatus();
        assertFalse(status.isCpuProfiling() || status.isAllocationProfiling());

        assertEquals("", controller.getTriggers());
        assertTrue(controller.getJfrConfigs().stream().anyMatch(config -> "default".equals(config.getName())));
        assertTrue(controller.getJvmTelemetry().getTotalHeapSize() > 0);
    }

    @Test
    void v2ReadsStatusAndStartsAndStopsProfiling() throws Exception {
        var controller = com.alvero.api.controller.v2.Controller.newBuilder().host("127.0.0.1").port(ourPort).build();
        controller.startAsyncSamplingPeriodic(new CpuProfilingSettings());
        controller.startAllocationProfiling(new AllocationProfilingSettings()
            .setMode(com.alvero.api.controller.v2.AllocationProfilingMode.HEAP_SAMPLING));
        var status = controller.getStatus();
        assertEquals(PID, status.getPid());
        assertTrue(status.isSampling() && status.isAsyncSamplingPeriodic() && status.isAllocationProfiling());
        assertFalse(status.isAsyncSamplingCpu() || status.isTracing());
        controller.stopCpuProfiling();
        controller.stopAllocationProfiling();
        status = controller.getStatus();
        assertFalse(status.isCpuProfiling() || status.isSampling() || status.isAllocationProfiling());
    }

    @Test
    void selfFindsTheAgentOfItsOwnJvm() throws Exception {
        assertThrows(IllegalStateException.class, () -> Controller.newBuilder().self().connectTimeout(100).build());
        // What Core.setAddressAndLaunchUi does when the agent publishes its address.
        Core.ourAgentAddress = InetSocketAddress.createUnresolved("127.0.0.1", ourPort);
        try {
            Controller controller = Controller.newBuilder().self().build();
            assertEquals(ourPort, controller.getAddress().getPort());
            assertEquals(PID, controller.getStatus().getPid());
        } finally {
            Core.ourAgentAddress = null;
        }
    }

    @Test
    void buildersRejectAMissingHostAndABadPort() {
        assertEquals("Host is not specified", assertThrows(IllegalArgumentException.class,
            () -> Controller.newBuilder().port(ourPort).build()).getMessage());
        assertEquals("Host is not specified", assertThrows(IllegalArgumentException.class,
            () -> com.alvero.api.controller.v2.Controller.newBuilder().port(ourPort).build()).getMessage());
        assertEquals("Port out of range:0", assertThrows(IllegalArgumentException.class,
            () -> Controller.newBuilder().host("localhost").build()).getMessage());
        assertEquals("Port out of range:65536", assertThrows(IllegalArgumentException.class,
            () -> com.alvero.api.controller.v2.Controller.newBuilder().host("localhost").port(65536).build()).getMessage());
    }

    @Test
    void aReplyOtherThan200IsAControllerExceptionWithTheBody() {
        // The reverse proxy path goes before /yjp/api; the agent itself serves nothing there.
        ControllerException e = assertThrows(ControllerException.class, () -> Controller.newBuilder()
            .host("localhost").port(ourPort).reverseProxyPath("proxy").build().getStatus());
        assertEquals("status=404; uri=https://localhost:" + ourPort + "/proxy/yjp/api/v3/getStatus; "
            + "response=Not found: /proxy/yjp/api/v3/getStatus", e.getMessage());

        var v2 = com.alvero.api.controller.v2.Controller.newBuilder().host("localhost").port(ourPort).build();
        e = assertThrows(ControllerException.class, () -> v2.startAllocationProfiling(new AllocationProfilingSettings()));
        assertTrue(e.getMessage().startsWith("status=400;"), e.getMessage());
        assertTrue(e.getMessage().endsWith("response=\"mode\" is not specified"), e.getMessage());
    }
}
