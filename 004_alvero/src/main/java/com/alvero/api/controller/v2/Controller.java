/*
 * Connects a client to a profiler agent over HTTP and exposes the agent's operations as Java
 * calls. The nested Builder gathers host, port, reverse proxy path, SSL trust and timeouts. Its
 * build() resolves a negative port to this JVM's own agent address, checks the port range and
 * creates one HttpTransport fixed to API version "v2". Most public methods then send a named
 * request through that transport's doRequest, passing a settings or parameter object, or null when
 * there is nothing to send. Query methods turn the returned JsonElement into a result type with
 * HttpTransport.GSON, or read a single field from it, such as a snapshot path.
 */
package com.alvero.api.controller.v2;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.controller.ControllerException;
import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.controller.SelfProfilingUtil;
import com.alvero.controller.http.HttpTransport;
import com.alvero.util.gson.GsonUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Main class to connect to the profiler agent.
 */
@SuppressWarnings("unused") // part of API
public final class Controller {
  /**
   * Builder for {@link com.alvero.api.controller.v2.Controller}
   */
  @SuppressWarnings("unused") // part of API
  public static final class Builder {
    /**
     * Left null unless host() is called or build() fills it from the self lookup; a negative port
     * at build time replaces any value set here.
     */
    private @Nullable String myHost;
    /**
     * Defaults to 0, which the range check in build() rejects, so either port() with a value from
     * 1 to 65535 or self() must be called first.
     */
    private int myPort;
    private @Nullable String myReverseProxyPath;
    /**
     * Defaults to true and is passed to the transport unchanged.
     */
    private boolean myTrustAllSslCertificates = true;
    /**
     * 0 means unset: the transport then gets 0, while the self lookup in getAgentAddress uses
     * 30000 instead.
     */
    private int myConnectTimeoutMs;
    private int myReadTimeoutMs;

    /**
     * Private, so instances come only from Controller.newBuilder().
     */
    private Builder() {
    }

    /** A negative port makes {@link #build()} look up the address of the agent running in this JVM. */
    public Builder self() {
      // Only the sign is checked when build() runs, so a later port(8080) overrides this, and
      // self() called after port() wins the other way.
      return port(-1);
    }

    /**
     * Ignored when the port is negative at build time, because build() overwrites it with the
     * resolved agent host.
     */
    public @NotNull Builder host(@NotNull String host) {
      myHost = host;
      return this;
    }

    public @NotNull Builder port(int port) {
      myPort = port;
      return this;
    }

    public @NotNull Builder reverseProxyPath(@Nullable String path) {
      myReverseProxyPath = path;
      return this;
    }

    /** Connect timeout, milliseconds. */
    public @NotNull Builder connectTimeout(int ms) {
      // A positive value also bounds the self lookup; zero or a negative value leaves that lookup
      // at 30000 ms.
      myConnectTimeoutMs = ms;
      return this;
    }

    /** Read timeout, milliseconds. Default is 0. */
    public @NotNull Builder readTimeout(int ms) {
      myReadTimeoutMs = ms;
      return this;
    }

    public @NotNull Builder trustAllSslCertificates(boolean trust) {
      myTrustAllSslCertificates = trust;
      return this;
    }

    /**
     * Picks the lookup timeout: connectTimeout(5000) gives 5000, while the default 0 or any
     * negative value gives 30000.
     */
    private @NotNull InetSocketAddress getAgentAddress() {
      int timeout = myConnectTimeoutMs > 0 ? myConnectTimeoutMs : 30000;
      return SelfProfilingUtil.getAgentAddress(timeout);
    }

    /**
     * build() writes the resolved port and host back into the builder, so a second build() on the
     * same builder sees a positive port and reuses that address without another lookup.
     */
    public @NotNull Controller build() {
      if (myPort < 0) {
        InetSocketAddress address = getAgentAddress();
        myPort = address.getPort();
        // getHostString returns the host name or literal address as stored, without a reverse name
        // lookup.
        myHost = address.getHostString();
      }
      // Runs after the self resolution so that a looked-up port is checked too; for example
      // port(70000) or the default 0 fails here before any transport exists.
      Asserts.requireFalse(myPort < 1 || myPort > 65535, "Port out of range:" + myPort);

      // The API version is fixed to "v2" for every transport this builder makes, whatever the
      // other options are.
      HttpTransport transport = HttpTransport.newBuilder().host(myHost).port(myPort).apiVersion("v2")
          .reverseProxyPath(myReverseProxyPath).trustAllSslCertificates(myTrustAllSslCertificates)
          .connectTimeout(myConnectTimeoutMs).readTimeout(myReadTimeoutMs).build();
      return new Controller(transport);
    }
  }

  public static @NotNull Builder newBuilder() {
    return new Builder();
  }

  /**
   * Set once in the constructor and used by every request, so all calls on one Controller go to
   * the same agent address.
   */
  private final @NotNull HttpTransport myTransport;

  private Controller(@NotNull HttpTransport transport) {
    myTransport = transport;
  }

  /**
   * A null description is still wrapped in the parameter object and sent.
   */
  public void advanceGeneration(@Nullable String description) throws IOException {
    myTransport.doRequest("advanceGeneration", new AdvanceGenerationParam(description));
  }

  public @NotNull String capturePerformanceSnapshot() throws IOException {
    JsonElement result = myTransport.doRequest("capturePerformanceSnapshot", null);
    // The result is read as an object whose "path" key gives the snapshot location; the other
    // three capture methods read it the same way.
    return HttpTransport.GSON.fromJson(result, CaptureSnapshotResult.class).myPath;
  }

  public @NotNull String captureMemorySnapshot() throws IOException {
    JsonElement result = myTransport.doRequest("captureMemorySnapshot", null);
    return HttpTransport.GSON.fromJson(result, CaptureSnapshotResult.class).myPath;
  }

  public @NotNull String captureHprofSnapshot() throws IOException {
    JsonElement result = myTransport.doRequest("captureHprofSnapshot", null);
    return HttpTransport.GSON.fromJson(result, CaptureSnapshotResult.class).myPath;
  }

  /**
   * Comes from the transport and sends no request to the agent.
   */
  public @NotNull InetSocketAddress getAddress() {
    return myTransport.getAddress();
  }
  
  public void forceGc() throws IOException {
    myTransport.doRequest("forceGc", null);
  }

  /**
   * @return JVM telemetry
   */
  public @NotNull JvmTelemetry getJvmTelemetry() throws IOException {
    JsonElement result = myTransport.doRequest("getJvmTelemetry", null);
    return HttpTransport.GSON.fromJson(result, JvmTelemetry.class);
  }

  public @NotNull Status getStatus() throws IOException {
    JsonElement result = myTransport.doRequest("getStatus", null);
    return HttpTransport.GSON.fromJson(result, Status.class);
  }

  /**
   * The result is mapped onto TotalCreatedObjects from its "count" and "size" keys.
   */
  public @NotNull TotalCreatedObjects getTotalCreatedObjects() throws IOException {
    JsonElement result = myTransport.doRequest("getTotalCreatedObjects", null);
    return HttpTransport.GSON.fromJson(result, TotalCreatedObjects.class);
  }

  /**
   * @return map: fully qualified probe class name -> probe activity mode.
   */
  public @NotNull Map<? extends String, ? extends ProbeActivityMode> getProbeActivityModes() throws IOException {
    JsonElement result = myTransport.doRequest("getProbeActivityModes", null);
    // Keys and values are converted to String and ProbeActivityMode by GsonUtil.deserializeMap
    // using the shared GSON instance.
    return GsonUtil.deserializeMap(HttpTransport.GSON, result, String.class, ProbeActivityMode.class);
  }

  /**
   * @param probeClassName2Mode probe class name -> probe activity mode
   */
  public void setProbeActivityModes(@NotNull Map<? extends String, ? extends ProbeActivityMode> probeClassName2Mode) throws IOException {
    // The map itself is passed as the request parameter with no wrapper object, unlike
    // setTriggers.
    myTransport.doRequest("setProbeActivityModes", probeClassName2Mode);
  }

  /**
   * Holds the single "triggers" key of the getTriggers result.
   */
  private static final class GetTriggersResult {
    @Expose
    @SerializedName("triggers")
    public final @NotNull String myTriggers;

    public GetTriggersResult(@NotNull String triggers) {
      myTriggers = triggers;
    }
  }

  /**
   * Get current profiling triggers.
   *
   * @return current triggers
   */
  public @NotNull String getTriggers() throws IOException {
    JsonElement result = myTransport.doRequest("getTriggers", null);
    return HttpTransport.GSON.fromJson(result, GetTriggersResult.class).myTriggers;
  }

  /**
   * Parameter of setTriggers, carrying both values in one object under the keys "triggers" and
   * "append".
   */
  private static final class SetTriggersParams {
    @Expose
    @SerializedName("triggers")
    public final @NotNull String myTriggers;
    @Expose
    @SerializedName("append")
    public final boolean myAppend;

    public SetTriggersParams(@NotNull String triggers, boolean append) {
      myTriggers = triggers;
      myAppend = append;
    }
  }

  /**
   * Configure triggers. {@link #getTriggers()}
   *
   * @param triggers trigger string
   * @param append   should add defined triggers to existing (true) or replace all (false)
   */
  public void setTriggers(@NotNull String triggers, boolean append) throws IOException, ControllerException {
    SetTriggersParams params = new SetTriggersParams(triggers, append);
    myTransport.doRequest("setTriggers", params);
  }

  public void resetAllocationProfiling() throws IOException {
    myTransport.doRequest("resetAllocationProfiling", null);
  }

  public void resetCpuProfiling() throws IOException {
    myTransport.doRequest("resetCpuProfiling", null);
  }

  /**
   * Request body for clearEventTables with one "tables" key, which defaults to an empty list.
   */
  private static final class ClearEventTables {
    @Expose
    @SerializedName("tables")
    @NotNull List<? extends String> myTables = Collections.emptyList();
  }

  public void clearEventTables(@NotNull List<? extends String> tableNames) throws IOException {
    ClearEventTables param = new ClearEventTables();
    // The caller's list is assigned, not copied, and is not filtered, so an empty list is passed
    // on as it is.
    param.myTables = tableNames;
    myTransport.doRequest("clearEventTables", param);
  }

  public void resetExceptionProfiling() throws IOException {
    myTransport.doRequest("resetExceptionProfiling", null);
  }

  public void resetMonitorProfiling() throws IOException {
    myTransport.doRequest("resetMonitorProfiling", null);
  }

  public void startAllocationProfiling(@NotNull AllocationProfilingSettings settings)
      throws IOException, ControllerException {
    myTransport.doRequest("startAllocationProfiling", settings);
  }

  public void startAsyncSamplingCpu(@NotNull CpuProfilingSettings settings)
      throws IOException, ControllerException {
    // startAsyncSamplingCpu, startAsyncSamplingPeriodic, startSampling and startTracing all take
    // CpuProfilingSettings and differ only in the request name.
    myTransport.doRequest("startAsyncSamplingCpu", settings);
  }

  public void startAsyncSamplingPeriodic(@NotNull CpuProfilingSettings settings)
      throws IOException, ControllerException {
    myTransport.doRequest("startAsyncSamplingPeriodic", settings);
  }

  public void stopAllocationProfiling() throws IOException {
    myTransport.doRequest("stopAllocationProfiling", null);
  }

  public void startCallCounting() throws IOException, ControllerException {
    // Unlike the CPU start methods that take settings, this one sends null.
    myTransport.doRequest("startCallCounting", null);
  }

  public void startExceptionProfiling() throws IOException {
    myTransport.doRequest("startExceptionProfiling", null);
  }

  public void stopExceptionProfiling() throws IOException {
    myTransport.doRequest("stopExceptionProfiling", null);
  }

  public void startMonitorProfiling() throws IOException {
    myTransport.doRequest("startMonitorProfiling", null);
  }

  public void stopMonitorProfiling() throws IOException {
    myTransport.doRequest("stopMonitorProfiling", null);
  }

  public void startSampling(@NotNull CpuProfilingSettings settings) throws IOException, ControllerException {
    myTransport.doRequest("startSampling", settings);
  }

  public void startThreadProfiling(@NotNull ThreadProfilingSettings settings) throws IOException {
    // The settings object carries an optional ThreadProfilingMode under the "mode" key.
    myTransport.doRequest("startThreadProfiling", settings);
  }

  public void stopThreadProfiling() throws IOException {
    myTransport.doRequest("stopThreadProfiling", null);
  }

  public void resetThreadProfiling() throws IOException {
    myTransport.doRequest("resetThreadProfiling", null);
  }

  /**
   * Start Telemetry profiling.
   */
  public void startTelemetry() throws IOException {
    myTransport.doRequest("startTelemetry", null);
  }

  /**
   * Stop Telemetry profiling started previously by {@link #startTelemetry()}.
   */
  public void stopTelemetry() throws IOException {
    myTransport.doRequest("stopTelemetry", null);
  }

  /**
   * Reset recorded Telemetry profiling data.
   */
  public void resetTelemetry() throws IOException {
    myTransport.doRequest("resetTelemetry", null);
  }

  public void startTracing(@NotNull CpuProfilingSettings settings)
      throws IOException, ControllerException {
    myTransport.doRequest("startTracing", settings);
  }

  public void stopCpuProfiling() throws IOException {
    myTransport.doRequest("stopCpuProfiling", null);
  }

  /**
   * Return JFR configs.
   */
  public @NotNull List<JfrConfig> getJfrConfigs() throws IOException {
    JsonElement result = myTransport.doRequest("getJfrConfigs", null);
    // Each array element becomes a JfrConfig, and the name read from one can be passed to
    // JfrSettings.setConfigName before startJfr.
    return GsonUtil.deserializeList(HttpTransport.GSON, result, List.class, JfrConfig.class);
  }

  /**
   * @param settings JFR settings
   */
  public void startJfr(@NotNull JfrSettings settings) throws IOException, ControllerException {
    myTransport.doRequest("startJfr", settings);
  }

  public void stopJfr() throws IOException, ControllerException {
    myTransport.doRequest("stopJfr", null);
  }

  public void resetJfr() throws IOException, ControllerException {
    myTransport.doRequest("resetJfr", null);
  }

  /**
   * @return path to the captured snapshot
   */
  public @NotNull String captureJfrSnapshot() throws IOException, ControllerException {
    JsonElement result = myTransport.doRequest("captureJfrSnapshot", null);
    // JFR snapshots reuse CaptureSnapshotResult, so the path comes from the same "path" key as the
    // other captures.
    return HttpTransport.GSON.fromJson(result, CaptureSnapshotResult.class).myPath;
  }

  /**
   * Shared result type of the four capture methods; Gson builds it through its no-argument
   * constructor, so a missing "path" key leaves the empty string rather than null.
   */
  private static final class CaptureSnapshotResult {
    @Expose
    @SerializedName("path")
    public @NotNull String myPath = "";
  }
}
