/*
 * Tests the navigation server that PluginServer runs. Each test sends requests over loopback
 * through ProfilerUiClient, one connection per request, and reads the reply packet back. A request
 * is a header with its type code followed by fields written with PacketStreams. The reply carries
 * the matching answer type and an int or a nullable string. The handler given to start answers for
 * a small fixed set of classes, members, lines and keys, and records each class or method it is
 * asked about in asked, so a test can check the order in which the server falls back from nested
 * to enclosing classes.
 */
package com.alvero.agentconfig2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvero.transport.PacketStreams;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginServerTest {
  /** Knows the class a.Outer with the field count, the method a.Outer.run(int, String) and lines 1-99 of a.Outer. */
  private final List<String> asked = new ArrayList<>();
  /**
   * JUnit creates a new test instance for each test method, so every test gets its own server,
   * started in start and closed in stop.
   */
  private final PluginServer server = new PluginServer();

  @BeforeEach
  void start() {
    server.start(new ProfilerRequestHandler() {
      @Override
      public boolean hasMember(String className, String memberName) {
        // Records "class#member" for a member check, and the bare class name when memberName is
        // null, which is how the server asks whether a class exists.
        asked.add(className + (memberName == null ? "" : "#" + memberName));
        // Only a.Outer exists, and its only member is count.
        return className.equals("a.Outer") && (memberName == null || memberName.equals("count"));
      }

      @Override
      public boolean hasMethod(String className, String methodName, String[] paramTypes, String returnType, int modifiers) {
        // Recorded as class.method[types], for example "a.Outer$1.run[int, String]".
        asked.add(className + "." + methodName + Arrays.toString(paramTypes));
        return className.equals("a.Outer") && methodName.equals("run") && Arrays.equals(paramTypes, new String[] {"int", "String"});
      }

      @Override
      public boolean hasLine(String className, int lineNumber) {
        return className.equals("a.Outer") && lineNumber < 100;
      }

      @Override
      public String lookupProperty(String key) {
        // Only the keys a and b have values, their upper case; any other key answers null.
        return Set.of("a", "b").contains(key) ? key.toUpperCase() : null;
      }
    });
  }

  @AfterEach
  void stop() {
    server.close();
  }

  @Test
  void classChecksFallBackToTheEnclosingClasses() throws IOException {
    // With no member and no method, the server asks about a.Outer$Inner$$1, strips the last nested
    // part to ask about a.Outer$Inner, then asks about a.Outer, which exists, so the answer is 1.
    assertEquals(1, check("a.Outer$Inner$$1", null, null));
    assertEquals(List.of("a.Outer$Inner$$1", "a.Outer$Inner", "a.Outer"), asked);
    assertEquals(1, check("a.Outer", "count", null));
    // Neither b.Other$Inner nor b.Other exists, so the fallback ends in 0.
    assertEquals(0, check("b.Other$Inner", null, null));
    // Cleared so that the next expectation sees only the calls made by the method check.
    asked.clear();
    // hasMethod fails for a.Outer$1, so the server falls back to asking whether the enclosing
    // class a.Outer exists. That is a class check, not a second method check, and it answers 1.
    assertEquals(1, check("a.Outer$1", null, "run", "int", "String"));
    assertEquals(List.of("a.Outer$1.run[int, String]", "a.Outer"), asked);
    // b.Other has no enclosing class to fall back to, so a failed method check gives 0.
    assertEquals(0, check("b.Other", null, "run"));
  }

  @Test
  void linesAndPropertiesAreAnswered() throws IOException {
    assertEquals(1, line("a.Outer", 12));
    assertEquals(0, line("a.Outer", 120));
    assertEquals("A", property("a"));
    assertNull(property("c"));
  }

  @Test
  void badRequestsGetAnErrorAnswer() throws IOException {
    // The server refuses these requests before the handler is asked. Its error reply surfaces from
    // expectPacketType as a RuntimeException that carries the server's message.
    assertEquals("lineNumber: -1", assertThrows(RuntimeException.class, () -> line("a.Outer", -1)).getMessage());
    assertEquals("classname is null", assertThrows(RuntimeException.class, () -> line(null, 1)).getMessage());
    DataInputStream unknown = ProfilerUiClient.ask(server.getPort(), out -> PacketStreams.writeHeader(out, 12345));
    // readPacketType wraps the server's error in a RuntimeException whose message is the context
    // passed in and whose cause holds the server's reason.
    RuntimeException error = assertThrows(RuntimeException.class, () -> PacketStreams.readPacketType(unknown, "navigate"));
    assertEquals("navigate", error.getMessage());
    assertEquals("Unknown packet type: 12345. Reason: plugin and profiler UI version mismatch", error.getCause().getMessage());
    // The server goes on answering after an error.
    assertEquals(1, line("a.Outer", 1));
  }

  /**
   * Sends a check request (31002) and returns the answer, 1 when found and 0 when not. The fields
   * go in the order the server reads them: class, member and method as nullable strings, a fourth
   * nullable string sent as null, an int sent as 0, then the parameter count and each type.
   */
  private int check(String className, String memberName, String methodName, String... paramTypes) throws IOException {
    DataInputStream in = ProfilerUiClient.ask(server.getPort(), out -> {
      PacketStreams.writeHeader(out, 31002);
      PacketStreams.writeNullableString(out, className);
      PacketStreams.writeNullableString(out, memberName);
      PacketStreams.writeNullableString(out, methodName);
      PacketStreams.writeNullableString(out, null);
      PacketStreams.writeInt(out, 0);
      PacketStreams.writeInt(out, paramTypes.length);
      for (String type : paramTypes) {
        PacketStreams.writeString(out, type);
      }
    });
    PacketStreams.expectPacketType(in, 31001, "check");
    return PacketStreams.readInt(in);
  }

  private int line(String className, int lineNumber) throws IOException {
    DataInputStream in = ProfilerUiClient.ask(server.getPort(), out -> {
      PacketStreams.writeHeader(out, 33000);
      PacketStreams.writeNullableString(out, className);
      PacketStreams.writeInt(out, lineNumber);
    });
    PacketStreams.expectPacketType(in, 33001, "line");
    return PacketStreams.readInt(in);
  }

  /**
   * The key is sent as a non-null string; the answer 34001 may carry null.
   */
  private String property(String key) throws IOException {
    DataInputStream in = ProfilerUiClient.ask(server.getPort(), out -> {
      PacketStreams.writeHeader(out, 34000);
      PacketStreams.writeString(out, key);
    });
    PacketStreams.expectPacketType(in, 34001, "property");
    return PacketStreams.readNullableString(in);
  }
}
