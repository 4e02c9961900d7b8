/*
 * Starts the Eclipse plug-in as the IDE would, by creating Plugin and calling
 * YkStartup.earlyStartup. It then checks the marker file that publishes the navigation server's
 * port, that the server answers a ping and a property request, and that closing the server deletes
 * the marker.
 */
package com.alvero.eclipsePlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvero.agentconfig2.PluginServer;
import com.alvero.agentconfig2.ProfilerUiClient;
import com.alvero.transport.PacketStreams;
import com.alvero.util.FileUtils;
import com.alvero.util.TempFiles;

import java.io.DataInputStream;
import java.io.File;

import org.junit.jupiter.api.Test;

class NavigationServerTest {
  @Test
  void startupPublishesTheServerThatAnswersThePing() throws Exception {
    new Plugin();
    new YkStartup().earlyStartup();
    PluginServer server = Plugin.getDefault().controller;
    // The marker name carries the port; for example, port 51234 gives .yjp_ide51234.
    File marker = new File(TempFiles.getDirectory(), ".yjp_ide" + server.getPort());
    try {
      // The marker holds the navigator class name and the version, followed by a newline.
      assertEquals("com.alvero.eclipsePlugin.EditorNavigator 2026.3.176\n", FileUtils.readFileText(marker));
      // 30000 is the ping, which carries no fields, and 30001 is its answer.
      DataInputStream ping = ProfilerUiClient.ask(server.getPort(), out -> PacketStreams.writeHeader(out, 30000));
      assertEquals(30001, PacketStreams.readPacketType(ping, "ping"));
      DataInputStream property = ProfilerUiClient.ask(server.getPort(), out -> {
        PacketStreams.writeHeader(out, 34000);
        // The key text holds set_ide_project_name and the project name separated by a space; the
        // server answers OK.
        PacketStreams.writeString(out, "set_ide_project_name demo");
      });
      assertEquals(34001, PacketStreams.readPacketType(property, "property"));
      assertEquals("OK", PacketStreams.readNullableString(property));
    } finally {
      server.close();
    }
    // Closing the server removes the marker it published.
    assertFalse(marker.exists());
  }
}
