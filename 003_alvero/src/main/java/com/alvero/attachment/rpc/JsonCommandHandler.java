/*
 * Handles one JSON command per run. main reads a single object with a string "cmd" and optional
 * "params" from standard input, dispatch chooses the action, and the result is written back
 * wrapped as {"out": ...}. The commands return host system properties, a report of enumerated JVM
 * processes with their warnings, or the outcome of attaching to a JVM by pid. An unknown command
 * throws instead of writing a response.
 */
package com.alvero.attachment.rpc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.attach.JvmAttacher;
import com.alvero.attach.JvmEnumerator;
import com.alvero.attach.ProcessReport;
import com.alvero.attachment.AttachRequest;
import com.alvero.attachment.AttachResultImpl;
import com.alvero.files.AgentAttachResult;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonCommandHandler {
  @NotNull private final Gson gson = new Gson();

  public static void main(String... args) throws Exception {
    new JsonCommandHandler().process(System.in, System.out);
  }

  void process(@NotNull InputStream in, @NotNull OutputStream out) throws Exception {
    if (in == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (out == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    JsonReader jsonReader = new JsonReader(new InputStreamReader(in));
    JsonWriter json = new JsonWriter(new OutputStreamWriter(out));
    // Exactly one JSON value is read. It must be an object with a string "cmd", otherwise the cast
    // or the "cmd" lookup throws.
    JsonObject inputObject = (JsonObject) gson.fromJson(jsonReader, JsonObject.class);
    Object result = dispatch(
        inputObject.getAsJsonPrimitive("cmd").getAsString(),
        inputObject.get("params")
    );
    gson.toJson(wrapResponse(result), json);
    // The writer is never closed, so it must be flushed here or buffered output could stay
    // unwritten.
    json.flush();
  }

  @NotNull
  private Object dispatch(@NotNull String cmd, @Nullable JsonElement params) throws Exception {
    if (cmd == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (cmd.equals("getHostInfo")) {
      Object hostInfo = getSystemProperties();
      if (hostInfo != null) return hostInfo;
    } else if (cmd.equals("getVmInfos")) {
      ArrayList warnings = new ArrayList<>();
      // Warnings from enumeration are reported alongside whatever processes were found instead of
      // aborting.
      List processInfos = new JvmEnumerator().enumerateProcesses(warnings);
      return new ProcessReport(processInfos, warnings);
    } else if (cmd.equals("attachToVm")) {
      // For this command, params must hold the AttachRequest fields (pid, options, java32,
      // java64).
      AttachRequest request = gson.fromJson(params, AttachRequest.class);
      AttachResultImpl result = JvmAttacher.attach(request.getPid(), request.getOptions(), request.getJava32(),
          request.getJava64(), false);
      if (!result.hasError()) {
        // Only after an error-free attach does this look up the attacher process for this pid,
        // passing 30 as given. If one is found, its port and IP address are copied into the
        // result.
        AgentAttachResult attached = JvmAttacher.findAttacherProcess(30, request.getPid());
        if (attached != null) result.setEndpoint(attached.getPort(), attached.getIpAddress());
      }
      if (result != null) return result;
    } else {
      throw new Exception("Unknown command: " + cmd);
    }
    throw new IllegalStateException("Method must not return null");
  }

  JsonObject wrapResponse(@Nullable Object response) {
    JsonObject respObject = new JsonObject();
    // toJsonTree turns even a null response into a JSON value, so "out" is always present.
    respObject.add("out", gson.toJsonTree(response));
    return respObject;
  }

  @NotNull
  private Object getSystemProperties() {
    Map<String, String> result = new HashMap<String, String>();
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      Object key = entry.getKey();
      Object value = entry.getValue();
      // Only String-to-String entries are copied, so non-string properties are dropped and the map
      // serializes as a flat JSON object of strings.
      if (key instanceof String && value instanceof String) result.put((String) key, (String) value);
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return result;
    }
  }
}
