package com.alvero.runtime;

import com.alvero.Constants;
import com.alvero.api.ProbeActivityMode;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.ProbesImpl;
import com.alvero.util.Strings;
import com.alvero.util.logging.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.alvero.controller.ControllerConstants.*;

/**
 * Stand-in for the HTTPS API of the native profiler agent (libyjpagent.so, no part of these sources),
 * the other end of the controller API (api.controller.v2/v3.Controller over controller.http.HttpTransport).
 * It answers {@code POST /yjp/api/{v2|v3}/{command}} with a JSON body for every command the v2 and v3
 * controllers send, by calling into the runtime as the native agent does: triggers through
 * Core.setTriggers/getTriggers, snapshots through Core.captureSnapshot1, JFR through JfrSupport, probe
 * modes through ProbesImpl/AgentNatives, GC and telemetry through the JVM. It profiles nothing itself: the
 * profiling modes are the state that getStatus reports, and the resets have no collected data to clear.
 * Unknown paths and commands get 404, bad parameters 400, failures 500, each with a text/plain reason.
 * <p>
 * Entry point, called once by the agent stand-in through JNI after Core.init and makeKey (which it calls
 * while it still holds the port), before it publishes the address with Core.setAddressAndLaunchUi:
 * {@code public static int start(String listenAddress, int port)}, JNI signature
 * {@code (Ljava/lang/String;I)I}. It returns the port it listens on (a free one when port is 0), or -1 when
 * it cannot listen there (the caller may try the next port). It also calls JfrSupport.initialize(false)
 * and keeps the JFR configs it returns, as the native agent does at its start. Its threads are daemons.
 * <p>
 * The key is self-made: keytool of the running JVM makes a self-signed one into a temporary keystore,
 * which is read and deleted at start. The controller trusts all certificates by default.
 * JSON is read and written with gson, which alvero.jar names in its Class-Path.
 */
public final class AgentApiServer {
  @NotNull
  private static final String API_PATH = "/yjp/api/";

  /**
   * Strict JSON in, integers as Long; out, null values left out, as the controller's Gson does.
   */
  private static final Gson ourGson = new GsonBuilder().disableHtmlEscaping().setStrictness(Strictness.STRICT)
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

  @NotNull
  private static final Set<String> V3_COMMANDS = Set.of(
    REQ_ADVANCE_GENERATION, REQ_CAPTURE_SNAPSHOT, REQ_CLEAR_EVENT_TABLES, REQ_FORCE_GC, REQ_GET_JFR_CONFIGS,
    REQ_GET_JVM_TELEMETRY, REQ_GET_PROBE_ACTIVITY_MODES, REQ_SET_PROBE_ACTIVITY_MODES, REQ_GET_STATUS,
    REQ_GET_TOTAL_CREATED_OBJECTS, REQ_GET_TRIGGERS, REQ_SET_TRIGGERS, REQ_RESET_ALLOCATION_PROFILING,
    REQ_RESET_CPU_PROFILING, REQ_RESET_EXCEPTION_PROFILING, REQ_RESET_JFR, REQ_RESET_MONITOR_PROFILING,
    REQ_RESET_TELEMETRY, REQ_RESET_THREAD_PROFILING, REQ_START_ALLOCATION_PROFILING, REQ_START_CPU_PROFILING,
    REQ_START_EXCEPTION_PROFILING, REQ_START_JFR, REQ_START_MONITOR_PROFILING, REQ_START_TELEMETRY,
    REQ_START_THREAD_PROFILING, REQ_STOP_ALLOCATION_PROFILING, REQ_STOP_CPU_PROFILING,
    REQ_STOP_EXCEPTION_PROFILING, REQ_STOP_JFR, REQ_STOP_MONITOR_PROFILING, REQ_STOP_TELEMETRY,
    REQ_STOP_THREAD_PROFILING);

  @NotNull
  private static final Set<String> V2_COMMANDS = Set.of(
    REQ_ADVANCE_GENERATION, REQ_CAPTURE_PERFORMANCE_SNAPSHOT, REQ_CAPTURE_MEMORY_SNAPSHOT,
    REQ_CAPTURE_HPROF_SNAPSHOT, REQ_CAPTURE_JFR_SNAPSHOT, REQ_CLEAR_EVENT_TABLES, REQ_FORCE_GC,
    REQ_GET_JFR_CONFIGS, REQ_GET_JVM_TELEMETRY, REQ_GET_PROBE_ACTIVITY_MODES, REQ_SET_PROBE_ACTIVITY_MODES,
    REQ_GET_STATUS, REQ_GET_TOTAL_CREATED_OBJECTS, REQ_GET_TRIGGERS, REQ_SET_TRIGGERS,
    REQ_RESET_ALLOCATION_PROFILING, REQ_RESET_CPU_PROFILING, REQ_RESET_EXCEPTION_PROFILING, REQ_RESET_JFR,
    REQ_RESET_MONITOR_PROFILING, REQ_RESET_TELEMETRY, REQ_RESET_THREAD_PROFILING,
    REQ_START_ALLOCATION_PROFILING, REQ_START_ASYNC_SAMPLING_CPU, REQ_START_ASYNC_SAMPLING_PERIODIC,
    REQ_START_CALL_COUNTING, REQ_START_EXCEPTION_PROFILING, REQ_START_JFR, REQ_START_MONITOR_PROFILING,
    REQ_START_SAMPLING, REQ_START_TELEMETRY, REQ_START_THREAD_PROFILING, REQ_START_TRACING,
    REQ_STOP_ALLOCATION_PROFILING, REQ_STOP_CPU_PROFILING, REQ_STOP_EXCEPTION_PROFILING, REQ_STOP_JFR,
    REQ_STOP_MONITOR_PROFILING, REQ_STOP_TELEMETRY, REQ_STOP_THREAD_PROFILING);

  @Nullable
  private static ServerSocket ourServerSocket;
  // Made once: a caller trying port after port makes no new key.
  @Nullable
  private static SSLContext ourSslContext;
  @NotNull
  private static String[] ourJfrConfigs = new String[0];

  // The profiling state that getStatus reports: the options each start command was given (v3 form),
  // null while that kind of profiling is off.
  @Nullable
  private static Map<String, Object> ourCpuOptions;
  @Nullable
  private static Map<String, Object> ourAllocationOptions;
  @Nullable
  private static Map<String, Object> ourThreadOptions;
  private static boolean ourMonitorProfiling;
  private static boolean ourExceptionProfiling;
  // On as the agent starts its telemetry thread: with a period above 0.
  private static boolean ourTelemetry = Core.ourTelemetryPeriodMs > 0;
  @Nullable
  private static String ourJfrConfigName;

  private AgentApiServer() {
  }

  /**
   * See the class comment. One server per JVM: a second call while it runs returns -1.
   */
  @JniCall
  public static synchronized int start(@NotNull String listenAddress, int port) {
    if (ourServerSocket != null) {
      Logger.error("Agent API server is already running on port " + ourServerSocket.getLocalPort());
      return -1;
    }
    final ServerSocket serverSocket;
    try {
      if (ourSslContext == null) {
        ourSslContext = newSslContext();
      }
      serverSocket = ourSslContext.getServerSocketFactory()
        .createServerSocket(port, 50, InetAddress.getByName(listenAddress));
    } catch (Exception e) {
      Logger.error("Agent API server cannot listen on " + listenAddress + ":" + port, e);
      return -1;
    }
    try {
      ourJfrConfigs = JfrSupport.initialize(false);
    } catch (Throwable e) {
      Logger.error("JFR configs are not available", e);
    }
    ourServerSocket = serverSocket;
    startDaemon("YJPAgent-HttpApi", () -> acceptLoop(serverSocket));
    return serverSocket.getLocalPort();
  }

  /**
   * Makes the key that start then uses, so that start binds its port at once; false if it cannot.
   */
  @JniCall
  static synchronized boolean makeKey() {
    try {
      if (ourSslContext == null) {
        ourSslContext = newSslContext();
      }
      return true;
    } catch (Exception e) {
      Logger.error("Agent API server has no key", e);
      return false;
    }
  }

  /**
   * Stops listening; requests already accepted are still answered.
   */
  public static synchronized void stop() {
    if (ourServerSocket != null) {
      try {
        ourServerSocket.close();
      } catch (IOException ignored) {
      }
      ourServerSocket = null;
    }
  }

  /**
   * TLS context with a self-signed key made by keytool of the running JVM.
   */
  @NotNull
  public static SSLContext newSslContext() throws Exception {
    final char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
    final Path dir = Files.createTempDirectory("yjp-api-key");
    try {
      final Path keystoreFile = dir.resolve("key.p12");
      final String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator +
        (Constants.OS_WINDOWS ? "keytool.exe" : "keytool");
      final ProcessBuilder builder = new ProcessBuilder(keytool, "-genkeypair", "-alias", "agent",
        "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:::1",
        "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystoreFile.toString(),
        "-storepass", new String(password))
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD);
      // keytool is a JVM too: it must not load the agent again from the options in the environment.
      builder.environment().remove("JAVA_TOOL_OPTIONS");
      builder.environment().remove("JDK_JAVA_OPTIONS");
      builder.environment().remove("_JAVA_OPTIONS");
      final Process process = builder.start();
      if (!process.waitFor(60, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        throw new IOException("keytool timed out");
      }
      if (process.exitValue() != 0) {
        throw new IOException("keytool failed with exit code " + process.exitValue());
      }
      final KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keystoreFile)) {
        keyStore.load(in, password);
      }
      final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(keyStore, password);
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagerFactory.getKeyManagers(), null, null);
      return context;
    } finally {
      try (Stream<Path> files = Files.walk(dir)) {
        files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
    }
  }

  private static void startDaemon(@NotNull String name, @NotNull Runnable runnable) {
    final Thread thread = new Thread(runnable, name);
    thread.setDaemon(true);
    thread.start();
  }

  private static void acceptLoop(@NotNull ServerSocket serverSocket) {
    while (!serverSocket.isClosed()) {
      final Socket socket;
      try {
        socket = serverSocket.accept();
      } catch (IOException e) {
        // Closed by stop(), or a failed accept: either way this socket serves no more.
        if (!serverSocket.isClosed()) {
          Logger.error("Agent API server stopped", e);
        }
        return;
      }
      startDaemon("YJPAgent-HttpApi-Request", () -> serve(socket));
    }
  }

  /**
   * One request per connection: reads it, answers, closes.
   */
  private static void serve(@NotNull Socket socket) {
    try (Socket s = socket) {
      s.setSoTimeout(60000);
      final InputStream in = new BufferedInputStream(s.getInputStream());
      final String[] requestLine = readLine(in).split(" ");
      int contentLength = 0;
      for (String header; !(header = readLine(in)).isEmpty(); ) {
        final int colon = header.indexOf(':');
        final String name = colon < 0 ? header : header.substring(0, colon).trim();
        if (name.equalsIgnoreCase("Content-Length")) {
          contentLength = Integer.parseInt(header.substring(colon + 1).trim());
        } else if (name.equalsIgnoreCase("Transfer-Encoding")) {
          contentLength = -1;
        }
      }
      final Reply reply;
      if (requestLine.length != 3) {
        reply = new Reply(400, "Bad request line");
      } else if (contentLength < 0) {
        reply = new Reply(411, "Content-Length is required");
      } else {
        final byte[] body = in.readNBytes(contentLength);
        reply = handle(requestLine[0], requestLine[1], Strings.createUtf8String(body));
      }
      final byte[] content = Strings.getUtf8Bytes(reply.myBody);
      final String head = "HTTP/1.1 " + reply.myStatus + " " + reasonPhrase(reply.myStatus) + "\r\n" +
        "Content-Type: " + reply.myContentType + "\r\n" +
        "Content-Length: " + content.length + "\r\n" +
        "Connection: close\r\n\r\n";
      final OutputStream out = s.getOutputStream();
      out.write(head.getBytes(Strings.ASCII));
      out.write(content);
      out.flush();
    } catch (IOException | NumberFormatException e) {
      // The client went away, failed the handshake or sent garbage: there is no one to answer.
    }
  }

  @NotNull
  private static String readLine(@NotNull InputStream in) throws IOException {
    final ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != '\n'; ) {
      if (b < 0 || line.size() > 16384) {
        throw new IOException("Bad request header");
      }
      if (b != '\r') {
        line.write(b);
      }
    }
    return line.toString(Strings.ASCII);
  }

  @NotNull
  private static String reasonPhrase(int status) {
    switch (status) {
      case 200: return "OK";
      case 400: return "Bad Request";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 411: return "Length Required";
      default: return "Internal Server Error";
    }
  }

  @NotNull
  private static Reply handle(@NotNull String method, @NotNull String target, @NotNull String body) {
    final String path = target.split("\\?", 2)[0];
    final String[] versionAndCommand = path.startsWith(API_PATH) ? path.substring(API_PATH.length()).split("/") : new String[0];
    if (versionAndCommand.length != 2) {
      return new Reply(404, "Not found: " + path);
    }
    final String version = versionAndCommand[0];
    final String command = versionAndCommand[1];
    final Set<String> commands = version.equals("v3") ? V3_COMMANDS : version.equals("v2") ? V2_COMMANDS : Set.of();
    if (!commands.contains(command)) {
      return new Reply(404, "Unknown command: " + version + "/" + command);
    }
    if (!method.equals("POST")) {
      return new Reply(405, "Use POST");
    }
    try {
      final Object result = perform(version.equals("v2"), command, readParams(body.isBlank() ? "{}" : body));
      return new Reply(200, ourGson.toJson(result), "application/json; charset=UTF-8");
    } catch (RequestException e) {
      return new Reply(e.myStatus, e.getMessage());
    } catch (Throwable e) {
      Logger.error("Agent API: " + command + " failed", e);
      return new Reply(500, "Cannot perform " + command + ": " + e);
    }
  }

  /**
   * The profiling-mode natives of the agent stand-in (AgentNatives.setCpuProfilingMode and the like, which the
   * trigger actions call) set through this the state that getStatus reports: the v2 command of the same
   * effect, with its parameters as a JSON object.
   */
  @JniCall
  static void performV2(@NotNull String command, @NotNull String params) {
    perform(true, command, readParams(params));
  }

  @NotNull
  @SuppressWarnings("unchecked")
  private static Map<String, Object> readParams(@NotNull String json) {
    final Object params;
    try {
      params = ourGson.fromJson(json, Object.class);
    } catch (JsonParseException e) {
      throw new RequestException(400, "Malformed JSON: " + e.getMessage());
    }
    if (!(params instanceof Map)) {
      throw new RequestException(400, "The request body is not a JSON object");
    }
    return (Map<String, Object>)params;
  }

  /**
   * @return the reply's JSON value
   */
  @NotNull
  private static synchronized Object perform(boolean v2, @NotNull String command, @NotNull Map<String, Object> params) {
    final Map<String, Object> result = new LinkedHashMap<>();
    switch (command) {
      case REQ_GET_STATUS:
        return v2 ? getStatusV2() : getStatusV3();

      case REQ_START_CPU_PROFILING:
        requireValue(params, PROP_CPU_MODE, VAL_CPU_MODE_SAMPLING, VAL_CPU_MODE_TRACING, VAL_CPU_MODE_CALL_COUNTING);
        ourCpuOptions = params;
        break;
      case REQ_START_SAMPLING:
      case REQ_START_TRACING:
      case REQ_START_CALL_COUNTING:
      case REQ_START_ASYNC_SAMPLING_CPU:
      case REQ_START_ASYNC_SAMPLING_PERIODIC:
        // The v2 "settings" text tunes the native engine's sampling; the stand-in samples nothing.
        ourCpuOptions = v2CpuOptions(command);
        break;
      case REQ_STOP_CPU_PROFILING:
        ourCpuOptions = null;
        break;

      case REQ_START_ALLOCATION_PROFILING:
        requireValue(params, PROP_ALLOC_MODE, VAL_ALLOC_MODE_BCI, VAL_ALLOC_MODE_OBJECT_COUNTING, VAL_ALLOC_MODE_HEAP_SAMPLING);
        ourAllocationOptions = params;
        break;
      case REQ_STOP_ALLOCATION_PROFILING:
        ourAllocationOptions = null;
        break;

      case REQ_START_THREAD_PROFILING:
        if (params.get(PROP_THREAD_MODE) != null) {
          requireValue(params, PROP_THREAD_MODE, VAL_THREAD_MODE_FULL, VAL_THREAD_MODE_STATES);
        }
        ourThreadOptions = params;
        break;
      case REQ_STOP_THREAD_PROFILING:
        ourThreadOptions = null;
        break;

      case REQ_START_MONITOR_PROFILING:
      case REQ_STOP_MONITOR_PROFILING:
        ourMonitorProfiling = command.equals(REQ_START_MONITOR_PROFILING);
        break;
      case REQ_START_EXCEPTION_PROFILING:
      case REQ_STOP_EXCEPTION_PROFILING:
        ourExceptionProfiling = command.equals(REQ_START_EXCEPTION_PROFILING);
        break;
      case REQ_START_TELEMETRY:
      case REQ_STOP_TELEMETRY:
        ourTelemetry = command.equals(REQ_START_TELEMETRY);
        break;

      case REQ_RESET_ALLOCATION_PROFILING:
      case REQ_RESET_CPU_PROFILING:
      case REQ_RESET_EXCEPTION_PROFILING:
      case REQ_RESET_MONITOR_PROFILING:
      case REQ_RESET_TELEMETRY:
      case REQ_RESET_THREAD_PROFILING:
        // The native engine clears what it collected; the stand-in collects nothing.
        break;
      case REQ_CLEAR_EVENT_TABLES:
        // Event table rows are stored by the native side (AgentNatives.createEventTableRow...); the
        // stand-in keeps none.
        if (!(params.get(PROP_EVENT_TABLES) instanceof List)) {
          throw new RequestException(400, "\"" + PROP_EVENT_TABLES + "\" is not a list");
        }
        break;

      case REQ_ADVANCE_GENERATION:
        AgentNatives.advanceGeneration(string(params, PROP_GENERATION_DESCRIPTION));
        break;
      case REQ_FORCE_GC:
        System.gc();
        break;

      case REQ_GET_JFR_CONFIGS:
        final List<Object> configs = new ArrayList<>();
        for (int i = 0; i + 2 < ourJfrConfigs.length; i += 3) {
          configs.add(map(PROP_JFR_NAME, ourJfrConfigs[i], PROP_JFR_LABEL, ourJfrConfigs[i + 1],
            PROP_JFR_DESCRIPTION, ourJfrConfigs[i + 2]));
        }
        return configs;
      case REQ_START_JFR:
        final String configName = string(params, PROP_JFR_CONFIG_NAME);
        if (configName == null) {
          throw new RequestException(400, "\"" + PROP_JFR_CONFIG_NAME + "\" is not specified");
        }
        final Object maxSize = params.get(PROP_JFR_MAX_SIZE);
        check(JfrSupport.startJfr(configName, maxSize instanceof Number ? ((Number)maxSize).longValue() : 0));
        ourJfrConfigName = configName;
        break;
      case REQ_STOP_JFR:
        check(JfrSupport.stopJfr());
        break;
      case REQ_RESET_JFR:
        check(JfrSupport.resetJfr());
        break;

      case REQ_CAPTURE_SNAPSHOT:
        final String type = requireValue(params, PROP_SNAPSHOT_TYPE, VAL_SNAPSHOT_TYPE_PERFORMANCE,
          VAL_SNAPSHOT_TYPE_MEMORY, VAL_SNAPSHOT_TYPE_HPROF, VAL_SNAPSHOT_TYPE_JFR);
        return captureSnapshot(snapshotFormat(type), Strings.notNull(string(params, PROP_SNAPSHOT_NAME_FORMAT)),
          Strings.notNull(string(params, PROP_SNAPSHOT_ANNOTATION)));
      case REQ_CAPTURE_PERFORMANCE_SNAPSHOT:
        return captureSnapshot(AgentNatives.SNAPSHOT_FORMAT_PERFORMANCE, "", "");
      case REQ_CAPTURE_MEMORY_SNAPSHOT:
        return captureSnapshot(AgentNatives.SNAPSHOT_FORMAT_MEMORY, "", "");
      case REQ_CAPTURE_HPROF_SNAPSHOT:
        return captureSnapshot(AgentNatives.SNAPSHOT_FORMAT_HPROF, "", "");
      case REQ_CAPTURE_JFR_SNAPSHOT:
        return captureSnapshot(AgentNatives.SNAPSHOT_FORMAT_JFR, "", "");

      case REQ_GET_TRIGGERS:
        result.put(PROP_TRIGGERS, Core.getTriggers());
        break;
      case REQ_SET_TRIGGERS:
        final String triggers = string(params, PROP_TRIGGERS);
        if (triggers == null) {
          throw new RequestException(400, "\"" + PROP_TRIGGERS + "\" is not specified");
        }
        check(Core.setTriggers(triggers, Boolean.TRUE.equals(params.get(PROP_TRIGGERS_APPEND)), false));
        break;

      case REQ_GET_PROBE_ACTIVITY_MODES:
        for (ProbeActivityMode mode : ProbeActivityMode.values()) {
          for (String probe : AgentNatives.getProbes(mode.myValue)) {
            result.put(probe, mode.name().toLowerCase(Locale.ROOT));
          }
        }
        break;
      case REQ_SET_PROBE_ACTIVITY_MODES:
        final String[] names = params.keySet().toArray(new String[0]);
        final int[] states = new int[names.length];
        for (int i = 0; i < names.length; i++) {
          final String mode = requireValue(params, names[i], VAL_PROBE_MODE_OFF, VAL_PROBE_MODE_ON, VAL_PROBE_MODE_AUTO);
          states[i] = ProbeActivityMode.valueOf(mode.toUpperCase(Locale.ROOT)).myValue;
        }
        ProbesImpl.setProbeActivityModes(names, states);
        break;

      case REQ_GET_JVM_TELEMETRY:
        result.put(PROP_JVM_TOTAL_HEAP_SIZE, ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted());
        break;
      case REQ_GET_TOTAL_CREATED_OBJECTS:
        result.put(PROP_TOTAL_CREATED_COUNT, AgentNatives.getTotalCreatedObjectCount());
        result.put(PROP_TOTAL_CREATED_SIZE, AgentNatives.getTotalCreatedObjectSize());
        break;

      default:
        throw new IllegalStateException("No handler for " + command);
    }
    return result;
  }

  @NotNull
  private static Map<String, Object> v2CpuOptions(@NotNull String command) {
    switch (command) {
      case REQ_START_TRACING:
        return map(PROP_CPU_MODE, VAL_CPU_MODE_TRACING);
      case REQ_START_CALL_COUNTING:
        return map(PROP_CPU_MODE, VAL_CPU_MODE_CALL_COUNTING);
      case REQ_START_ASYNC_SAMPLING_CPU:
      case REQ_START_ASYNC_SAMPLING_PERIODIC:
        final String time = command.equals(REQ_START_ASYNC_SAMPLING_CPU) ? VAL_TIME_MODE_CPU : VAL_TIME_MODE_WALL;
        return map(PROP_CPU_MODE, VAL_CPU_MODE_SAMPLING,
          PROP_CPU_SAMPLING_OPTIONS, map(PROP_SAMPLING_ASYNC, true, PROP_SAMPLING_TIME, time));
      default:
        return map(PROP_CPU_MODE, VAL_CPU_MODE_SAMPLING);
    }
  }

  @NotNull
  private static Map<String, Object> getStatusV3() {
    final Map<String, Object> status = getStatusCommon();
    status.put(PROP_STATUS_CPU_PROFILING_OPTIONS, ourCpuOptions);
    status.put(PROP_STATUS_ALLOCATION_PROFILING_OPTIONS, ourAllocationOptions);
    status.put(PROP_STATUS_THREAD_PROFILING_OPTIONS, ourThreadOptions);
    status.put(PROP_STATUS_JFR_OPTIONS, getJfrOptions());
    return status;
  }

  @NotNull
  private static Map<String, Object> getStatusV2() {
    final Map<String, Object> status = getStatusCommon();
    final String cpuMode = ourCpuOptions != null ? (String)ourCpuOptions.get(PROP_CPU_MODE) : null;
    final Object samplingOptions = ourCpuOptions != null ? ourCpuOptions.get(PROP_CPU_SAMPLING_OPTIONS) : null;
    final boolean async = samplingOptions instanceof Map && Boolean.TRUE.equals(((Map<?, ?>)samplingOptions).get(PROP_SAMPLING_ASYNC));
    final boolean wall = async && VAL_TIME_MODE_WALL.equals(((Map<?, ?>)samplingOptions).get(PROP_SAMPLING_TIME));
    status.put(PROP_STATUS_SAMPLING, VAL_CPU_MODE_SAMPLING.equals(cpuMode));
    status.put(PROP_STATUS_ASYNC_SAMPLING_CPU, VAL_CPU_MODE_SAMPLING.equals(cpuMode) && async && !wall);
    status.put(PROP_STATUS_ASYNC_SAMPLING_PERIODIC, VAL_CPU_MODE_SAMPLING.equals(cpuMode) && wall);
    status.put(PROP_STATUS_TRACING, VAL_CPU_MODE_TRACING.equals(cpuMode));
    status.put(PROP_STATUS_CALL_COUNTING, VAL_CPU_MODE_CALL_COUNTING.equals(cpuMode));
    status.put(PROP_STATUS_ALLOCATION_PROFILING_SETTINGS, ourAllocationOptions);
    status.put(PROP_STATUS_JFR_SETTINGS, getJfrOptions());
    return status;
  }

  @NotNull
  private static Map<String, Object> getStatusCommon() {
    final Map<String, Object> status = map(PROP_STATUS_PID, ProcessHandle.current().pid(),
      PROP_STATUS_APP_NAME, Core.ourAppName);
    status.put(PROP_STATUS_CPU_PROFILING, ourCpuOptions != null);
    status.put(PROP_STATUS_ALLOCATION_PROFILING, ourAllocationOptions != null);
    status.put(PROP_STATUS_THREAD_PROFILING, ourThreadOptions != null);
    status.put(PROP_STATUS_MONITOR_PROFILING, ourMonitorProfiling);
    status.put(PROP_STATUS_EXCEPTION_PROFILING, ourExceptionProfiling);
    status.put(PROP_STATUS_TELEMETRY, ourTelemetry);
    status.put(PROP_STATUS_JFR, JfrSupport.isJfrOn());
    return status;
  }

  @Nullable
  private static Map<String, Object> getJfrOptions() {
    return JfrSupport.isJfrOn() ? map(PROP_JFR_CONFIG_NAME, ourJfrConfigName, PROP_JFR_MAX_SIZE, JfrSupport.getMaxSize()) : null;
  }

  private static int snapshotFormat(@NotNull String type) {
    switch (type) {
      case VAL_SNAPSHOT_TYPE_PERFORMANCE: return AgentNatives.SNAPSHOT_FORMAT_PERFORMANCE;
      case VAL_SNAPSHOT_TYPE_MEMORY: return AgentNatives.SNAPSHOT_FORMAT_MEMORY;
      case VAL_SNAPSHOT_TYPE_HPROF: return AgentNatives.SNAPSHOT_FORMAT_HPROF;
      default: return AgentNatives.SNAPSHOT_FORMAT_JFR;
    }
  }

  @NotNull
  private static Map<String, Object> captureSnapshot(int format, @NotNull String nameFormat, @NotNull String annotation) {
    final String[] errorAndPath = Core.captureSnapshot1(format, AgentNatives.SNAPSHOT_CAUSE_NONE, nameFormat, annotation, "");
    check(errorAndPath[0]);
    return map(PROP_SNAPSHOT_PATH, errorAndPath[1]);
  }

  /**
   * The runtime reports failures as a message, null meaning success.
   */
  private static void check(@Nullable String error) {
    if (error != null) {
      throw new RequestException(500, error);
    }
  }

  @Nullable
  private static String string(@NotNull Map<String, Object> params, @NotNull String key) {
    final Object value = params.get(key);
    if (value != null && !(value instanceof String)) {
      throw new RequestException(400, "\"" + key + "\" is not a string");
    }
    return (String)value;
  }

  @NotNull
  private static String requireValue(@NotNull Map<String, Object> params, @NotNull String key, @NotNull String... allowed) {
    final String value = string(params, key);
    if (value == null) {
      throw new RequestException(400, "\"" + key + "\" is not specified");
    }
    if (!Arrays.asList(allowed).contains(value)) {
      throw new RequestException(400, "\"" + key + "\" must be one of " + Arrays.toString(allowed) + ": " + value);
    }
    return value;
  }

  @NotNull
  private static Map<String, Object> map(@NotNull Object... keysAndValues) {
    final Map<String, Object> result = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      result.put((String)keysAndValues[i], keysAndValues[i + 1]);
    }
    return result;
  }

  private static final class Reply {
    private final int myStatus;
    @NotNull
    private final String myBody;
    @NotNull
    private final String myContentType;

    Reply(int status, @NotNull String body, @NotNull String contentType) {
      myStatus = status;
      myBody = body;
      myContentType = contentType;
    }

    Reply(int status, @NotNull String body) {
      this(status, body, "text/plain; charset=UTF-8");
    }
  }

  /**
   * A failure answered with the given status and the message as the body.
   */
  private static final class RequestException extends RuntimeException {
    private final int myStatus;

    RequestException(int status, @NotNull String message) {
      super(message);
      myStatus = status;
    }
  }
}
