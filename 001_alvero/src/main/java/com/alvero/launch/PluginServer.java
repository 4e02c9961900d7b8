/*
 * Runs a loopback TCP server through which queries reach a RequestHandler. start binds a free
 * port, starts a daemon listener thread and creates a marker file from the port. close clears the
 * running flag, deletes the marker and closes the socket. Each connection carries one request:
 * handleRequest reads a packet type and dispatches to a lookup method, which reads its arguments
 * and writes a reply code plus a result, and then the output is flushed.
 */
package com.alvero.launch;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.common.Protocol;
import com.alvero.util.FileUtil;
import com.alvero.util.MarkerFiles;
import com.alvero.util.ProcessInfo;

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
    public static final String PLUGIN_NAME = "Acme Java Profiler 2025.3-b134 Plugin";

    /**
     * Checked only between connections; after close, the blocked accept fails on the closed socket
     * and the loop ends.
     */
    private boolean running = true;

    /**
     * Stays -1 until start has bound the socket.
     */
    private int port = -1;
    private @Nullable ServerSocket serverSocket;
    private @Nullable File markerFile;
    private RequestHandler handler;

    public void start(final @NotNull RequestHandler handler) {
        this.handler = handler;
        try {
            // Port 0 asks the system for any free port, 50 is the backlog, and a null host name
            // resolves to the loopback address.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        port = serverSocket.getLocalPort();

        PluginLog.log("using port " + port);

        final Runnable runnable = () -> {
            while (running) {
                // Connections are served one at a time on this thread. An IOException from any of
                // them, including the 30 second read timeout, is dropped and the loop moves on to
                // the next accept.
                try (final Socket socket = serverSocket.accept()) {
                    socket.setSoTimeout(30000);
                    try (
                            final DataOutputStream out = new DataOutputStream(
                                    new BufferedOutputStream(socket.getOutputStream()));
                            final DataInputStream in =
                                    new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                        handleRequest(in, out);
                    }
                } catch (final IOException ignore) {

                }
            }
        };
        final Thread thread = new Thread(runnable, "YJP-Plugin-RequestListener");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        markerFile = MarkerFiles.createMarkerFile(".yjp_ide", port);
        // A null marker only logs a message; the server keeps running without it.
        if (markerFile == null) {
            PluginLog.log("error: cannot create marker file in " + MarkerFiles.getMarkerDirectory());
            return;
        }

        try {
            // Writes the handler's class name and the process id with a retry count of 10; any
            // failure is ignored.
            FileUtil.writeTextWithRetries(markerFile, handler.getClass().getName() + " " + ProcessInfo.getPid() + "\n", 10);
        } catch (final Exception ignore) {

        }
    }

    private void handleRequest(final @NotNull DataInputStream in, final @NotNull DataOutputStream out)
            throws IOException {
        final int requestType = Protocol.readPacketType(in,
                "Communication with the plugin failed.\n" + "Possible reason: the plugin is incompatible with the "
                        + "current version of the profiler.\n"
                        + "Re-run IDE integration wizard from the profiler Welcome "
                        + "screen to ensure the latest plugin is installed.");
        // Each known request type gets its own reply code: 30000 is answered with 30001, 31002
        // with 31001, 33000 with 33001 and 34000 with 34001. Any other type gets the error reply.
        switch (requestType) {
            case 30000:
                sendAck(out);
                break;
            case 31002:
                handleMethodLookup(in, out);
                break;
            case 33000:
                handleLineLookup(in, out);
                break;
            case 34000:
                handleNameLookup(in, out);
                break;
            default:
                sendError(out, "Unknown packet type: " + requestType + ". Reason: plugin and profiler UI version " +
                        "mismatch");
                break;
        }
        // Flushes after every request, even after sendError has already flushed.
        Protocol.flush(out);
    }

    private void sendAck(final @NotNull DataOutputStream out) throws IOException {
        Protocol.writeInt(out, 30001);
    }

    private void handleMethodLookup(final @NotNull DataInputStream in, final @NotNull DataOutputStream out)
            throws IOException {
        final String className = Protocol.readNullableString(in);
        final String sourceFileName = Protocol.readNullableString(in);
        final String methodName = Protocol.readNullableString(in);
        final String returnTypeName = Protocol.readNullableString(in);
        final int flags = Protocol.readInt(in);
        final int parameterCount = Protocol.readInt(in);
        // Validation happens after all fixed fields are read. On an error the parameter type names
        // are left unread, and the connection closes after this reply.
        if (className == null) {
            sendError(out, "classname is null");
            return;
        }
        if (parameterCount < 0) {
            sendError(out, "parameterCount: " + parameterCount);
            return;
        }
        boolean matches;
        // A null method name turns the query into a class lookup using the source file name;
        // otherwise exactly parameterCount type names follow in the stream.
        if (methodName == null) {
            matches = handler.matchesClass(className, sourceFileName);
        } else {
            final String[] parameterTypeNames = new String[parameterCount];
            for (int i = 0; i < parameterCount; ++i) {
                parameterTypeNames[i] = Protocol.readString(in);
            }
            matches = handler.matchesMethod(className, methodName, parameterTypeNames, returnTypeName, flags);
        }
        if (!matches) {
            // Fall back to the enclosing classes of a nested class name
            String className2 = className;
            // Each pass cuts the name before its last separator character and asks matchesClass
            // about the shorter name, with no source file. Prefixes that end in a dollar sign are
            // skipped. The loop stops at the first match or when no separator is left, and the
            // original name itself is not retried here.
            while (!matches) {
                final int j = className2.lastIndexOf(36);
                if (j == -1) {
                    break;
                }
                className2 = className2.substring(0, j);
                if (className2.endsWith("$")) {
                    continue;
                }
                matches = handler.matchesClass(className2, null);
            }
        }
        Protocol.writeInt(out, 31001);
        // The answer is a single byte: 1 for a match, 0 otherwise.
        Protocol.writeByte(out, matches ? 1 : 0);
    }

    private void handleLineLookup(final @NotNull DataInputStream in, final @NotNull DataOutputStream out)
            throws IOException {
        final String className = Protocol.readNullableString(in);
        final int lineNumber = Protocol.readInt(in);
        if (className == null) {
            sendError(out, "classname is null");
            return;
        }
        // Zero is accepted; only negative line numbers are rejected.
        if (lineNumber < 0) {
            sendError(out, "lineNumber: " + lineNumber);
            return;
        }
        final boolean certainlyHasLine = handler.matchesLine(className, lineNumber);
        Protocol.writeInt(out, 33001);
        Protocol.writeByte(out, certainlyHasLine ? 1 : 0);
    }

    private void handleNameLookup(final @NotNull DataInputStream in, final @NotNull DataOutputStream out)
            throws IOException {
        final String typeName = Protocol.readString(in);
        final String result = handler.resolveName(typeName);
        Protocol.writeInt(out, 34001);
        // A null from resolveName is sent as a null string rather than as an error.
        Protocol.writeNullableString(out, result);
    }

    private void sendError(final @NotNull DataOutputStream out, final @NotNull String message) throws IOException {
        // An error reply is code 0 followed by the message text.
        Protocol.writeInt(out, 0);
        Protocol.writeString(out, message);
        Protocol.flush(out);
    }

    public int getPort() {
        return port;
    }

    @Override
    public void close() {
        running = false;
        if (markerFile != null) {
            markerFile.delete();
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (final IOException ignore) {

            }
        }
    }
}
