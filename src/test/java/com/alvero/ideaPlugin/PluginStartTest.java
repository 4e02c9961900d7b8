/*
 * Starts the IntelliJ plug-in through IdeaHost and checks the navigation server that MyService
 * holds. A second start keeps the same port, and the server answers a ping on a raw loopback
 * socket. The marker file named after the port names the navigator class, and disposing the
 * service deletes the marker. The second test checks that each listed extension tag in plugin.xml
 * appears at least once, and that each class it registers loads and has the type its extension
 * point expects.
 */
package com.alvero.ideaPlugin;

import com.alvero.protocol.PacketStreams;
import com.alvero.util.TempFiles;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.startup.StartupActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Plug-in start: the entry point starts the navigation server once, whose port the marker file names.
 */
class PluginStartTest {

    @Test
    void entryPointStartsTheNavigationServer() throws Exception {
        IdeaHost.startPlugin(() -> "demo");
        // MyService.get must return the MyServiceImpl that plugin.xml registers, or the cast
        // fails.
        MyServiceImpl service = (MyServiceImpl) MyService.get();
        int port = service.getPort();
        // a second start (another project opened) keeps the running server
        IdeaHost.startPlugin(() -> "other");
        // Getting the first start's port back shows the running server was kept rather than
        // replaced.
        assertEquals(port, MyService.get().getPort());
        File marker = new File(TempFiles.getDirectory(), ".yjp_ide" + port);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The socket stays open, so the reply is read straight from it instead of through a
            // helper that reads to the end.
            PacketStreams.writeHeader(out, 30000);
            out.flush();
            // 30001 answers the ping 30000; "ping" names the request in any error.
            assertEquals(30001, PacketStreams.readHeader(new DataInputStream(socket.getInputStream()), "ping"));
            String text = new String(Files.readAllBytes(marker.toPath()), "UTF-8");
            assertTrue(text.startsWith("com.alvero.ideaPlugin.SourceNavigator "), text);
        } finally {
            // dispose stops the server, and sits in finally so it runs even when an assertion
            // fails.
            service.dispose();
        }
        // The marker goes away with the server.
        assertFalse(marker.exists());
    }

    @Test
    void pluginXmlRegistersClassesOfTheExtensionPointsTypes() throws Exception {
        Map<String, Class<?>> types = Map.of("executor", Executor.class, "programRunner", ProgramRunner.class,
                "postStartupActivity", StartupActivity.class);
        for (Map.Entry<String, Class<?>> type : types.entrySet()) {
            NodeList extensions = IdeaHost.pluginXml().getElementsByTagName(type.getKey());
            // Each tag must occur at least once, so a missing registration fails the test instead
            // of leaving nothing to check.
            assertTrue(extensions.getLength() > 0, type.getKey());
            for (int i = 0; i < extensions.getLength(); i++) {
                String implementation = ((Element) extensions.item(i)).getAttribute("implementation");
                // Class.forName also fails the test when the named class does not exist.
                assertTrue(type.getValue().isAssignableFrom(Class.forName(implementation)), implementation);
            }
        }
    }
}
