/*
 * Handles one JSON command per run. main reads a single object with a cmd string and optional
 * params from standard input, dispatches it, and writes the answer wrapped as {"out": ...} to
 * standard output. The commands return host system properties, the JVMs found by VmEnumerator, or
 * an attach result plus the agent endpoint. An unknown command throws, so nothing is written.
 */
package com.alvero.attach.rpc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvero.attach.Attacher;
import com.alvero.attach.VmEnumerator;
import com.alvero.attach.VmInfos;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;
import com.alvero.support.AgentAddress;
import com.alvero.attach.model.AttachParams;
import com.alvero.attach.model.AttachResult;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandServer {

  private final @NotNull Gson gson = new Gson();

  public static void main(String... args) throws Exception {
    CommandServer server = new CommandServer();
    server.serve(System.in, System.out);
  }

  void serve(@NotNull InputStream in, @NotNull OutputStream out) throws Exception {
    JsonReader reader = new JsonReader(new InputStreamReader(in));
    JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
    // Only the first JSON value on the stream is read; params is null when the field is absent.
    JsonObject cmd = gson.fromJson(reader, JsonObject.class);
    String action = cmd.getAsJsonPrimitive("cmd").getAsString();
    JsonElement params = cmd.get("params");

    Object result = execute(action, params);
    JsonObject json = wrapResult(result);
    gson.toJson(json, writer);
    writer.flush();
  }

  @NotNull
  private Object execute(@NotNull String action, @Nullable JsonElement params) throws Exception {
    if (action.equals("getHostInfo")) {
      return getSystemProperties();
    }

    if (action.equals("getVmInfos")) {
      ArrayList infos = new ArrayList<>();
      // enumerate fills infos and returns a second list; both go into the VmInfos answer.
      List vmIdsWithLowerJavaVersions = new VmEnumerator().enumerate(infos);
      return new VmInfos(vmIdsWithLowerJavaVersions, infos);
    }

    if (action.equals("attachToVm")) {
      AttachParams attachParams = gson.fromJson(params, AttachParams.class);

      AttachResult res = Attacher.attach(attachParams.getPid(), attachParams.getOptions(),
          attachParams.getJava32(), attachParams.getJava64(), false);
      // On failure the result is returned without looking up an endpoint.
      if (res.isFailed()) return res;

      AgentAddress address = Attacher.findAgentAddress(30, attachParams.getPid());
      // If no address is found, the result is still returned as a success, with port 0 and a null
      // address.
      if (address != null)
        res.setEndpoint(address.getPort(), address.getIpAddress());
      return res;
    }

    throw new Exception("Unknown command: " + action);
  }

  @NotNull
  JsonObject wrapResult(@Nullable Object result) {
    JsonObject res = new JsonObject();
    // Gson turns a null result into JsonNull, so "out" is always present.
    JsonElement tree = gson.toJsonTree(result);
    res.add("out", tree);
    return res;
  }

  private @NotNull Object getSystemProperties() {
    Map<String, String> out = new HashMap<>();
    for (Map.Entry<Object, Object> it : System.getProperties().entrySet()) {
      Object key = it.getKey();
      Object value = it.getValue();
      // Only String-to-String entries are copied; other property entries are skipped.
      if (key instanceof String && value instanceof String)
        out.put((String) key, (String) value);
    }
    return out;
  }
}
