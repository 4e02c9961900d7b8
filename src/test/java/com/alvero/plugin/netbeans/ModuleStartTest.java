/*
 * Tests the IDE-side request server started by MyModuleInstall.restored. The port is read once
 * from ProjectHelper.getCount, and each request opens a new loopback socket, writes a packet with
 * PacketStreams and reads the reply header. The server is shared by all tests: started before the
 * first and closed after the last. Closing must also remove the marker file named after the port.
 * A ping (30000 answered by 30001) checks the server is alive; the method test also pings before
 * reading the log.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ProfilerConfig;
import com.alvero.plugin.netbeans.actions.ProjectHelper;
import com.alvero.plugin.netbeans.actions2.MyModuleInstall;
import com.alvero.protocol.CommunicationException;
import com.alvero.protocol.PacketStreams;
import com.alvero.util.TempFiles;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Module start: the installer starts the IDE-side request server with the navigator handler.
 */
@Tag("netbeans")
class ModuleStartTest {
    /**
     * Set once before all tests and used for every connection and for the marker file name.
     */
    static int port;

    @BeforeAll
    static void restore() {
        File unused = NbTestHome.DIR;
        new MyModuleInstall().restored();
        port = ProjectHelper.getCount();
    }

    @AfterAll
    static void close() {
        ProjectHelper.helper.close();
        // Closing the server must remove the marker file named after its port.
        assertFalse(new File(TempFiles.getDirectory(), ".yjp_ide" + port).exists());
    }

    @Test
    void pingIsAnsweredAndTheMarkerNamesThePort() throws IOException {
        ping();
        File marker = new File(TempFiles.getDirectory(), ".yjp_ide" + port);
        String text = new String(Files.readAllBytes(marker.toPath()), "UTF-8");
        // The marker begins with the handler's class name, then the plugin version from the
        // integration file.
        assertTrue(text.startsWith("com.alvero.plugin.netbeans.actions.NavigatorHandler 2025.9.191"), text);
    }

    @Test
    void methodQueryReachesTheNavigatorByItsMethodName() throws IOException {
        // The navigator's log, read after the query to see what the handler received.
        File log = new File(ProfilerConfig.settingsDir, "log/ide-plugin.log");
        try (Socket socket = connect()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // class, member (none), method, source file, line, then the parameter types
            PacketStreams.writeHeader(out, 31002);
            PacketStreams.writeNullableString(out, "shop.Cart");
            // No member name is sent, written as a null string.
            PacketStreams.writeNullableString(out, null);
            PacketStreams.writeNullableString(out, "add");
            PacketStreams.writeNullableString(out, "Cart.java");
            PacketStreams.writeInt(out, 12);
            // Parameter count 1, followed by that many type names.
            PacketStreams.writeInt(out, 1);
            PacketStreams.writeString(out, "int");
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply is header 31001 followed by an int 0.
            assertEquals(31001, PacketStreams.readHeader(in, "method"));
            assertEquals(0, PacketStreams.readInt(in));
        }
        // Another ping round trip completes before the log is read.
        ping();
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("className = shop.Cart methodName = add sourceFileName = Cart.java line = 12"), text);
    }

    @Test
    void badRequestsGetAnErrorReply() throws IOException {
        // an unknown request is reported under the name of the request the client sent
        CommunicationException unknown = errorReply(12345, -1);
        // The thrown exception carries the name the client passed to readHeader, while its cause
        // holds the server's own text.
        assertEquals("probe", unknown.getMessage());
        assertEquals("Unknown packet type: 12345. Reason: plugin and profiler UI version mismatch", unknown.getCause().getMessage());
        // a line probe with a negative line is refused before the handler is asked
        assertEquals("lineNumber: -2", errorReply(33000, -2).getMessage());
    }

    /** A server whose listener thread has ended still accepts, but never answers: the reads time out. */
    private static Socket connect() throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Each read waits at most 10 seconds, so an unanswered request fails the test instead of
        // hanging.
        socket.setSoTimeout(10000);
        return socket;
    }

    private static void ping() throws IOException {
        try (Socket socket = connect()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            PacketStreams.writeHeader(out, 30000);
            out.flush();
            assertEquals(30001, PacketStreams.readHeader(new DataInputStream(socket.getInputStream()), "ping"));
        }
    }

    /**
     * With line -1 only the header is sent. Otherwise a class name and the line follow, and
     * readHeader is expected to throw on the error reply.
     */
    private static CommunicationException errorReply(int packetType, int line) throws IOException {
        try (Socket socket = connect()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            PacketStreams.writeHeader(out, packetType);
            if (line != -1) {
                PacketStreams.writeString(out, "a.B");
                PacketStreams.writeInt(out, line);
            }
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            return assertThrows(CommunicationException.class, () -> PacketStreams.readHeader(in, "probe"));
        }
    }
}
