/*
 * Runs a loopback TCP server on a system-chosen port and answers lookup requests by delegating to
 * a ProfilerRequestHandler. start opens the socket and launches a daemon thread that serves one
 * request per accepted connection. It then writes a temp marker file tied to the port so the
 * server can be discovered. close stops the loop, deletes the marker and closes the socket. Each
 * request is a packet type code followed by its fields. The reply is a header code plus payload,
 * or an error packet with header 0 and a message.
 */
package com.alvero.agentconfig2;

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

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.transport.PacketStreams;
import com.alvero.util.FileUtils;
import com.alvero.util.TempFiles;

/**
 * Listens to plugin commands.
 */
public final class PluginServer implements Closeable {

    public final static String PLUGIN_NAME = "Examplesoft Java Profiler 2026.3.176 Plugin";

    /**
     * handler and port are set by start; before start, getPort returns -1.
     */
    private ProfilerRequestHandler handler;
    private int port = -1;

    @Nullable
    private ServerSocket serverSocket;

    /**
     * Only close clears this flag; the accept loop checks it between connections.
     */
    private boolean running = true;

    @Nullable
    private File markerFile;

    public void start(@NotNull ProfilerRequestHandler handler) {
        this.handler = handler;

        try {
            // Port 0 asks the OS for a free port, a null host name resolves to the loopback
            // address, and 50 is the backlog. A bind failure aborts start with a RuntimeException.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        port = serverSocket.getLocalPort();
        PluginLog.writeLog("using port " + port);

        Thread serverThread = new Thread(() -> {
            while (running) {
                // Connections are served one at a time on this thread. After close, accept throws,
                // the IOException is swallowed, and the loop ends because running is already
                // false.
                try (Socket socket = serverSocket.accept()) {
                    // The 30-second read timeout keeps one silent client from holding up every
                    // later connection.
                    socket.setSoTimeout(30_000);
                    try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                         DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                        dispatchRequest(input, output);
                    }
                } catch (IOException e) {
                    // connection error, ignore and continue accepting
                }
            }
        }, "YJP-Plugin-RequestListener");
        // As a daemon thread, the listener does not keep the JVM alive if close is never called.
        serverThread.setDaemon(true);
        serverThread.setPriority(Thread.MIN_PRIORITY);
        serverThread.start();

        // write discoverable marker file
        markerFile = TempFiles.createTempFile(".yjp_ide", port);
        // Without a marker file the server still runs; only discovery through the file is lost.
        if (markerFile == null) {
            PluginLog.writeLog("error: cannot create marker file in " + TempFiles.getDirectory());
            return;
        }

        try {
            // The marker records the handler's class name. Write errors are ignored, and the
            // server keeps running.
            FileUtils.writeText(markerFile, handler.getClass().getName() + " 2026.3.176\n", 10);
        } catch (final Exception e) {
            // ignore
        }
    }

    private void dispatchRequest(@NotNull DataInputStream input, @NotNull DataOutputStream output) throws IOException {
        final String HINT1 = "Communication with the plugin failed.\n" +
                "Possible reason: the plugin is incompatible with the current version of the profiler.\n" +
                "Re-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.";

        int packetType = PacketStreams.readPacketType(input, HINT1);
        // Each known code maps to a method that writes its own reply, and an unknown code gets an
        // error packet instead of no answer.
        switch (packetType) {
            case 30000:
                sendAck(output);
                break;
            case 31002:
                handleMethodCheck(input, output);
                break;
            case 33000:
                handleLineCheck(input, output);
                break;
            case 34000:
                handlePropertyQuery(input, output);
                break;
            default:
                sendError(output, "Unknown packet type: " + packetType + ". Reason: plugin and profiler UI version mismatch");
        }
        PacketStreams.flush(output);
    }

    private void sendAck(@NotNull DataOutputStream output) throws IOException {
        // A 30000 request is answered with header 30001 and no payload.
        PacketStreams.writeHeader(output, 30001);
    }

    private void handleMethodCheck(@NotNull DataInputStream input, @NotNull DataOutputStream output) throws IOException {
        // Request layout: class, member, method and return type (each nullable), then modifiers
        // and parameter count. Parameter type strings follow only when a method name is given.
        String className = PacketStreams.readNullableString(input);
        String memberName = PacketStreams.readNullableString(input);
        String methodName = PacketStreams.readNullableString(input);
        String returnType = PacketStreams.readNullableString(input);
        int modifiers = PacketStreams.readInt(input);
        int paramCount = PacketStreams.readInt(input);

        if (className == null) {
            sendError(output, "classname is null");
            return;
        }
        // A negative count is rejected before it can size the array below.
        if (paramCount < 0) {
            sendError(output, "parameterCount: " + paramCount);
            return;
        }

        boolean found;
        if (methodName == null) {
            // method is not specified, check a member or class itself
            found = handler.hasMember(className, memberName);
        } else {
            String[] paramTypes = new String[paramCount];
            for (int i = 0; i < paramCount; i++) {
                paramTypes[i] = PacketStreams.readString(input);
            }
            found = handler.hasMethod(className, methodName, paramTypes, returnType, modifiers);
        }

        if (!found) {
            // look up the enclosing '$' classes if not found
            String foundClassName = className;
            // If nothing matched, the check retries on enclosing class names and reports found
            // once any outer class exists. For example, a$B$C tries a$B and then a. A cut that
            // leaves a trailing $, as Outer$$1 giving Outer$, is skipped, so the next step checks
            // Outer.
            while (!found) {
                int pos = foundClassName.lastIndexOf('$');
                if (pos == -1) {
                    break;
                }
                foundClassName = foundClassName.substring(0, pos);

                if (foundClassName.endsWith("$")) {
                    // skip names ending with '$'
                    continue;
                }
                found = handler.hasMember(foundClassName, null);
            }
        }

        // Reply is header 31001 followed by 1 for found and 0 otherwise.
        PacketStreams.writeHeader(output, 31001);
        PacketStreams.writeInt(output, found ? 1 : 0);
    }

    private void handleLineCheck(@NotNull DataInputStream input, @NotNull DataOutputStream output) throws IOException {
        String className = PacketStreams.readNullableString(input);
        int lineNumber = PacketStreams.readInt(input);

        if (className == null) {
            sendError(output, "classname is null");
            return;
        }
        // Negative line numbers are rejected here; zero is passed through to the handler.
        if (lineNumber < 0) {
            sendError(output, "lineNumber: " + lineNumber);
            return;
        }

        boolean found = handler.hasLine(className, lineNumber);
        PacketStreams.writeHeader(output, 33001);
        PacketStreams.writeInt(output, found ? 1 : 0);
    }

    private void handlePropertyQuery(@NotNull DataInputStream input, @NotNull DataOutputStream output) throws IOException {
        String key = PacketStreams.readString(input);
        // The key is read as a non-nullable string, while a null value from the handler is written
        // back as a nullable string.
        String value = handler.lookupProperty(key);
        PacketStreams.writeHeader(output, 34001);
        PacketStreams.writeNullableString(output, value);
    }

    private void sendError(@NotNull DataOutputStream output, @NotNull String message) throws IOException {
        // Error replies carry header 0. This flushes by itself, and dispatchRequest flushes once
        // more afterwards.
        PacketStreams.writeHeader(output, 0);
        PacketStreams.writeString(output, message);
        PacketStreams.flush(output);
    }

    public int getPort() {
        return port;
    }

    @Override
    public void close() {
        // running is cleared before the socket closes, so the accept failure that follows ends the
        // loop instead of starting another accept.
        running = false;
        if (markerFile != null) {
            markerFile.delete();
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
