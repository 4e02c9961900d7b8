package com.alvero.agentconfig2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** The profiler UI's side of the navigation server: one request per connection, the answer read to its end. */
public final class ProfilerUiClient {
  public interface Request {
    void write(DataOutputStream out) throws IOException;
  }

  /**
   * Reads until the server closes, so the server must end each connection after one answer. The 10
   * s timeout keeps a test from hanging.
   */
  public static DataInputStream ask(int port, Request request) throws IOException {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      socket.setSoTimeout(10_000);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      request.write(out);
      out.flush();
      return new DataInputStream(new ByteArrayInputStream(socket.getInputStream().readAllBytes()));
    }
  }
}
