/*
 * Checks the controllers' error paths against an agent API server that AgentApiServer starts in
 * this JVM on a free port. The cases are a self connection with no agent address published,
 * builders missing a host or given a port out of range, and replies other than 200, which become a
 * ControllerException naming the status, the URI and the body.
 */
package com.alvero.api.controller;

import com.alvero.api.controller.v2.AllocationProfilingSettings;
import com.alvero.api.controller.v3.Controller;
import com.alvero.runtime.AgentApiServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The error paths that the v3 and v2 controllers check, against the agent's API stand-in started in this JVM
 * (AgentApiIT runs the commands against an app with the agent).
 */
class ControllerTest {
    /**
     * Set once in startAgentApi and shared by all tests.
     */
    private static int ourPort;

    @BeforeAll
    static void startAgentApi() {
        // Port 0 lets the system choose a free port; start returns the port it bound.
        ourPort = AgentApiServer.start("127.0.0.1", 0);
        assertTrue(ourPort > 0);
    }

    @AfterAll
    static void stopAgentApi() {
        AgentApiServer.stop();
    }

    @Test
    void selfWithoutAnAgentInItsJvmIsRefused() {
        // No agent has published its address (Core.setAddressAndLaunchUi) in this JVM.
        assertThrows(IllegalStateException.class, () -> Controller.newBuilder().self().connectTimeout(100).build());
    }

    @Test
    void buildersRejectAMissingHostAndABadPort() {
        // The host is checked before the port. This builder has a valid port but no host, and the
        // v3 and v2 builders both refuse it the same way.
        assertEquals("Host is not specified", assertThrows(IllegalArgumentException.class,
            () -> Controller.newBuilder().port(ourPort).build()).getMessage());
        assertEquals("Host is not specified", assertThrows(IllegalArgumentException.class,
            () -> com.alvero.api.controller.v2.Controller.newBuilder().port(ourPort).build()).getMessage());
        // With no port given, the port is 0, which is out of range.
        assertEquals("Port out of range:0", assertThrows(IllegalArgumentException.class,
            () -> Controller.newBuilder().host("localhost").build()).getMessage());
        // 65536 is one past the highest TCP port, 65535.
        assertEquals("Port out of range:65536", assertThrows(IllegalArgumentException.class,
            () -> com.alvero.api.controller.v2.Controller.newBuilder().host("localhost").port(65536).build()).getMessage());
    }

    @Test
    void aReplyOtherThan200IsAControllerExceptionWithTheBody() {
        // The reverse proxy path goes before /yjp/api; the agent itself serves nothing there.
        ControllerException e = assertThrows(ControllerException.class, () -> Controller.newBuilder()
            .host("localhost").port(ourPort).reverseProxyPath("proxy").build().getStatus());
        // The message joins the status, the full https URI with the proxy path inserted before
        // /yjp/api, and the reply body.
        assertEquals("status=404; uri=https://localhost:" + ourPort + "/proxy/yjp/api/v3/getStatus; "
            + "response=Not found: /proxy/yjp/api/v3/getStatus", e.getMessage());

        var v2 = com.alvero.api.controller.v2.Controller.newBuilder().host("localhost").port(ourPort).build();
        // Settings built with no arguments leave the mode unset, and the server answers that with
        // status 400.
        e = assertThrows(ControllerException.class, () -> v2.startAllocationProfiling(new AllocationProfilingSettings()));
        assertTrue(e.getMessage().startsWith("status=400;"), e.getMessage());
        assertTrue(e.getMessage().endsWith("response=\"mode\" is not specified"), e.getMessage());
    }
}
