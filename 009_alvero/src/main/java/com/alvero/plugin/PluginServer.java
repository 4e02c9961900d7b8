/*
 * Runs a local TCP server on a free port, serving one request per connection on a background
 * daemon thread. Each query is passed to the RequestHandler given to start. start binds the
 * socket, launches the listener thread and then creates a marker file from the port through
 * TempFiles. close clears the running flag, deletes the marker and closes the socket. dispatch
 * reads a command code, routes it to the ping, method, line or name handler, and flushes the
 * reply. An unknown code gets an error reply with header 0.
 */
package com.alvero.plugin;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ide.PluginLog;
import com.alvero.launch.RequestHandler;
import com.alvero.protocol.PacketStreams;
import com.alvero.util.FileUtil;
import com.alvero.util.TempFiles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PluginServer implements Closeable {
  /**
   * Stays -1 until start has bound the socket.
   */
  private int port = -1;
  @Nullable
  private ServerSocket serverSocket;
  /**
   * The listener loop checks this before each accept, and close sets it to false.
   */
  private boolean running = true;
  private RequestHandler handler;
  @Nullable
  private File markerFile;

  public static final String PLUGIN_NAME = "AlveRo Java Profiler 2025.9-b191 Plugin";


  public void start(@NotNull final RequestHandler classResolver) {
    handler = classResolver;
    try {
      // Port 0 lets the OS choose a free port, and a null host name resolves to the loopback
      // address. A bind failure is rethrown before any thread or marker file exists.
      serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    port = serverSocket.getLocalPort();
    PluginLog.log("using port " + port);

    final Thread thread = new Thread(
      () -> {
        while (running) {
          // try-with-resources closes each client socket after one dispatch, so each connection
          // carries a single request. IOExceptions, including read timeouts and the one accept
          // throws once close has shut the socket, are swallowed, and the loop then checks running
          // again.
          try (final Socket clientSocket = serverSocket.accept()) {
            // A 30-second read timeout stops a stalled client from holding the only listener
            // thread indefinitely.
            clientSocket.setSoTimeout(30000);
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream())); DataInputStream input = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()))) {
              dispatch(input, output);
            }
          } catch (IOException ignored) {
          }
        }
      }, "YJP-Plugin-RequestListener"
    );
    // A daemon thread does not keep the JVM alive on its own.
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();

    // The marker is created only after the thread has started, so the port is already accepting
    // connections by then. If creation fails, start logs and returns, and the server keeps running
    // without a marker.
    markerFile = TempFiles.createTempFile(".yjp_ide", port);
    if (markerFile == null) {
      PluginLog.log("error: cannot create marker file in " + TempFiles.getDirectory());
      return;
    }
    try {
      // The marker's content is the handler's class name and the version string, and write errors
      // are ignored.
      FileUtil.writeUtf8(markerFile, classResolver.getClass().getName() + " 2025.9.191\n", 10);
    } catch (Exception ignored) {
    }
  }

  private void dispatch(@NotNull final DataInputStream input, @NotNull final DataOutputStream output) throws IOException {
    int cmd = PacketStreams.readHeader(input, "Communication with the plugin failed.\n" + "Possible reason: the plugin is incompatible with the current version of the profiler.\n" + "Re-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.");
    switch (cmd) {
      case 30000:
        handlePing(output);
        break;

      case 31002:
        handleMethodProbe(input, output);
        break;
      case 33000:
        handleLineProbe(input, output);
        break;
      case 34000:
        handleNameLookup(input, output);
        break;
      default:
        writeError(output, "Unknown packet type: " + cmd + ". Reason: plugin and profiler UI version mismatch");
    }
    // Every reply is flushed here, including error replies that writeError has already flushed.
    PacketStreams.flush(output);
  }

  private void handlePing(@NotNull final DataOutputStream output) throws IOException {
    PacketStreams.writeHeader(output, 30001);
  }


  /**
   * Wire order: class name, member name, method name, return type, access, parameter count, then
   * that many parameter type strings. The strings follow only when the method name is non-null.
   * The reply is header 31001 and an int, 1 for a match and 0 for none.
   */
  private void handleMethodProbe(@NotNull final DataInputStream input, @NotNull final DataOutputStream output) throws IOException {
    final String classname = PacketStreams.readNullableString(input);
    final String memberName = PacketStreams.readNullableString(input);
    final String methodName = PacketStreams.readNullableString(input);
    final String returnTypeDescription = PacketStreams.readNullableString(input);
    final int access = PacketStreams.readInt(input);
    final int parameterCount = PacketStreams.readInt(input);


    if (classname == null) {
      writeError(output, "classname is null");
      return;
    }
    // A negative count is rejected before it can be used as an array size.
    if (parameterCount < 0) {
      writeError(output, "parameterCount: " + parameterCount);
      return;
    }

    boolean checkResult;
    if (methodName == null) {
      checkResult = handler.matchesClass(classname, memberName);
    } else {
      // A null method name means a class-level check; in that case no parameter type strings
      // follow on the wire, so they must only be read in the other branch.
      final String[] parameterTypesDescriptions = new String[parameterCount];
      for (int i = 0; i < parameterCount; i++)
        parameterTypesDescriptions[i] = PacketStreams.readString(input);

      checkResult = handler.matchesMethod(classname, methodName, parameterTypesDescriptions, returnTypeDescription, access);
    }
    // On a miss, enclosing class names are tried from the innermost outward until one matches or
    // no '$' is left. For "a.B$C$1", "a.B$C" is checked and then "a.B". For "a.B$$C", the cut to
    // "a.B$" is skipped and "a.B" is checked.
    if (!checkResult) {
      String current = classname;
      while (!checkResult) {
        final int ind = current.lastIndexOf('$');
        if (ind == -1)
          break;
        // drop the innermost '$' segment and try the enclosing class;
        // names that still end with '$' are skipped
        current = current.substring(0, ind);
        if (current.endsWith("$"))
          continue;

        checkResult = handler.matchesClass(current, null);
      }
    }

    PacketStreams.writeHeader(output, 31001);
    PacketStreams.writeInt(output, checkResult ? 1 : 0);
  }

  /**
   * Zero is accepted as a line number; only negative values and a null class name produce an error
   * reply.
   */
  private void handleLineProbe(@NotNull final DataInputStream input, @NotNull final DataOutputStream output) throws IOException {
    final String classname = PacketStreams.readNullableString(input);
    final int lineNumber = PacketStreams.readInt(input);
    if (classname == null) {
      writeError(output, "classname is null");
      return;
    }
    if (lineNumber < 0) {
      writeError(output, "lineNumber: " + lineNumber);
      return;
    }

    final boolean checkResult = handler.matchesLine(classname, lineNumber);

    PacketStreams.writeHeader(output, 33001);
    PacketStreams.writeInt(output, checkResult ? 1 : 0);
  }

  /**
   * The frame location is read as a non-null string, but the resolved name may be null, so it is
   * written back with writeNullableString.
   */
  private void handleNameLookup(@NotNull final DataInputStream input, @NotNull final DataOutputStream output) throws IOException {
    final String frameLocation = PacketStreams.readString(input);
    final String result = handler.resolveName(frameLocation);
    PacketStreams.writeHeader(output, 34001);
    PacketStreams.writeNullableString(output, result);
  }

  /**
   * An error reply is header 0 followed by the message, and it is flushed at once.
   */
  private void writeError(@NotNull final DataOutputStream output, @NotNull final String msg) throws IOException {
    PacketStreams.writeHeader(output, 0);
    PacketStreams.writeString(output, msg);
    PacketStreams.flush(output);
  }

  public int getPort() {
    return port;
  }

  @Override
  public void close() {
    // Clearing the flag before closing the socket means the exception from the interrupted accept
    // ends the loop instead of starting another accept.
    running = false;
    if (markerFile != null)
      //noinspection ResultOfMethodCallIgnored
      markerFile.delete();
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException ignored) {
      }
    }
  }
}
