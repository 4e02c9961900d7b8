/*
 * Serves IDE plugin queries over a loopback TCP socket on behalf of a registered
 * IdeRequestHandler. start binds a free port, launches a low-priority daemon thread that handles
 * one request per connection, and writes a temp marker file naming the handler class and version.
 * Each request begins with an int packet type. handleRequest dispatches on it to a reader that
 * validates the fields, asks the handler, and answers with a reply type plus a flag or string, or
 * with type 0 and an error text.
 */
package com.alvero.launcher;

import com.alvero.protocol.PacketIO;
import com.alvero.process.Version;
import com.alvero.util.Assertions;
import com.alvero.util.BinaryFiles;
import com.alvero.util.TempFiles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PortFinder {
	public static final String pluginName = "Acme Java Profiler 2018.04-b88 Plugin";
	/**
	 * Set by start and read by the listener thread for every request; a later start replaces it.
	 */
	private static IdeRequestHandler handler;
	/**
	 * Stays -1 until start binds the socket; getPort returns it.
	 */
	private static int port = -1;

	/**
	 * Starts a daemon thread listening for requests on a local port. The thread may keep this class and the class loader
	 * used to load it from being garbage-collected.
	 */
	public static void start(final IdeRequestHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		PortFinder.handler = handler;

		final ServerSocket serverSocket;
		try {
			// Port 0 lets the OS choose a free port, and 50 is the backlog. getByName(null) yields
			// the loopback address, so only local processes can connect.
			serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
		} catch (IOException e2) {
			throw new RuntimeException(e2);
		}

		port = serverSocket.getLocalPort();
		if ((port <= 0)) {
			Assertions.fail();
		}
		Logger.log("using port " + port);

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = serverSocket.accept();
						try {
							// A client that stalls for 30 seconds makes the read fail with an
							// IOException. That ends only this connection; the loop keeps
							// accepting.
							socket.setSoTimeout(30000);
							final DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
							try {
								final DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
								try {
									handleRequest(input, output);
								} finally {
									input.close();
								}
							} finally {
								output.close();
							}
						} finally {
							socket.close();
						}
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}, "YJP-Plugin-RequestListener");
		// Daemon, so this thread never holds the JVM open on exit.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();

		// The marker file is written after the thread starts, so a client that finds it can
		// connect at once. Failure to create it is only logged.
		final File file = TempFiles.createTempFile(".yjp_ide", port);
		if (file == null) {
			Logger.log("error: cannot create marker file in " + TempFiles.getDirectory());
		} else {
			try {
				BinaryFiles.appendTextNative(file, handler.getClass().getName() + " " + Version.getVersionName() + "\n");
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private static void handleRequest(final DataInputStream input, final DataOutputStream output) throws IOException {
		final int type = PacketIO.readPacketType(input, "Communication with the plugin failed.\nPossible reason: the plugin is incompatible with the current version of the profiler.\nRe-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed.");
		switch (type) {
			case 30000:
				sendAck(output);
				break;
			case 31000:
				handleMethodRequest(input, output, false);
				break;
			case 31002:
				handleMethodRequest(input, output, true);
				break;
			case 33000:
				handleLineRequest(input, output);
				break;
			case 34000:
				handleNameRequest(input, output);
				break;
			default:
				sendError(output, "Unknown packet type: " + type + ". Reason: plugin and profiler UI version mismatch");
				break;
		}
		// Flushes the reply before the finally blocks close the streams; each connection carries
		// exactly one request and one reply.
		PacketIO.flush(output);
	}

	private static void sendAck(final DataOutputStream output) throws IOException {
		PacketIO.writeInt(output, 30001);
	}

	/**
	 * Wire order is class name, method name, signature, then return type and its array dimension
	 * (extended form only), then the parameter count and, when a signature is present, that many
	 * parameter type strings. Both forms reply 31001 plus a found flag.
	 */
	private static void handleMethodRequest(final DataInputStream input, final DataOutputStream output, final boolean extendedRequest) throws IOException {
		final String classname = PacketIO.readNullableString(input);
		final String methodName = PacketIO.readNullableString(input);
		final String methodSignature = PacketIO.readNullableString(input);

		String returnType = null;
		int returnTypeDim = 0;

		if (extendedRequest) {
			returnType = PacketIO.readNullableString(input);
			returnTypeDim = PacketIO.readInt(input);
		}

		final int parameterCount = PacketIO.readInt(input);

		if (classname == null) {
			sendError(output, "classname is null");
			return;
		}
		if (parameterCount < 0) {
			sendError(output, "parameterCount: " + parameterCount);
			return;
		}

		boolean ok;
		// Without a signature the lookup is by name only, and the parameter type strings are not
		// read.
		if (methodSignature == null) {
			ok = handler.findMember(classname, methodName);
		} else {
			final String[] types = new String[parameterCount];
			for (int i = 0; i < parameterCount; i++) {
				types[i] = PacketIO.readString(input);
			}
			ok = handler.findMethod(classname, methodSignature, types, returnType, returnTypeDim);
		}

		// Example: "a.B$C$1" tries "a.B$C" and then "a.B". For "a.B$$C" the step "a.B$" is skipped
		// because it ends with '$'. Outer classes are checked through findMember with a null name.
		if (!ok) {
			// try outer class
			String s = classname;
			while (!ok) {
				final int i = s.lastIndexOf('$');
				if (i == -1) {
					break;
				}
				s = s.substring(0, i);
				if (s.endsWith("$")) {
					continue;
				}
				ok = handler.findMember(s, null);
			}
		}

		PacketIO.writeInt(output, 31001);
		PacketIO.writeFlag(output, ok ? 1 : 0);
	}


	private static void handleLineRequest(final DataInputStream input, final DataOutputStream output) throws IOException {
		final String classname = PacketIO.readNullableString(input);
		final int lineNumber = PacketIO.readInt(input);
		if (classname == null) {
			sendError(output, "classname is null");
			return;
		}
		if (lineNumber < 0) {
			sendError(output, "lineNumber: " + lineNumber);
			return;
		}
		final boolean ok = handler.hasLine(classname, lineNumber);
		PacketIO.writeInt(output, 33001);
		PacketIO.writeFlag(output, ok ? 1 : 0);
	}

	private static void handleNameRequest(final DataInputStream input, final DataOutputStream output) throws IOException {
		final String target = PacketIO.readString(input);
		final String name = handler.resolveName(target);
		PacketIO.writeInt(output, 34001);
		PacketIO.writeNullableString(output, name);
	}

	private static void sendError(final DataOutputStream output, final String error) throws IOException {
		if (output == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (error == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		// Type 0 marks an error reply, followed by the message text.
		PacketIO.writeInt(output, 0);
		PacketIO.writeString(output, error);
		PacketIO.flush(output);
	}

	public static int getPort() {
		return port;
	}
}
