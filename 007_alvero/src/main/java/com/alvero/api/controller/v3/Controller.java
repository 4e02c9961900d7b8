/*
 * Sends profiling control commands to a JVM controller over an HttpTransport, one named request
 * per public method. Each method passes a command name and a parameter object, or null when the
 * command takes none, to doRequest. Methods that return data convert the JsonElement reply with
 * HttpTransport.GSON or GsonUtil. Instances come only from Builder, which resolves the host and
 * port, checks the port range and fixes the transport's API version to v3. Private nested classes
 * define the JSON shape of the parameters and results that have no public type.
 */
package com.alvero.api.controller.v3;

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
 * JVM controller API client. The {@code v3} namespace refers to the REST API version of the JVM controller.
 */
public final class Controller {

  /**
   * Shared by every request method and fixed at construction, so a Controller always talks to one
   * address.
   */
  @NotNull private final HttpTransport myTransport;

  /**
   * Private so that the only way to get an instance is through Builder.build.
   */
  private Controller(@NotNull HttpTransport transport) {
    myTransport = transport;
  }

  @NotNull
  public static Builder newBuilder() {
    return new Builder();
  }

  public void advanceGeneration(@Nullable String description) throws IOException {
    // The wrapper object is sent even when description is null, so the request parameter itself is
    // never null here.
    myTransport.doRequest("advanceGeneration", new AdvanceGenerationOptions(description));
  }

  /**
   * @return Snapshot file path.
   */
  @NotNull
  public String captureSnapshot(@NotNull CaptureSnapshotOptions options) throws IOException, ControllerException {
    // The reply is expected to be an object carrying the snapshot path under the key "path".
    JsonElement jsonObj = myTransport.doRequest("captureSnapshot", options);
    return HttpTransport.GSON.fromJson(jsonObj, CaptureSnapshotResult.class).myPath;
  }

  public void clearEventTables(@NotNull List<? extends String> tableNames) throws IOException {
    // The caller's list is stored under the JSON key "tables"; an empty list is sent as an empty
    // array.
    ClearEventTables param = new ClearEventTables();
    param.myTables = tableNames;
    myTransport.doRequest("clearEventTables", param);
  }

  /**
   * Request the Java Garbage Collector to run.
   */
  public void forceGc() throws IOException {
    // Passes null because this command takes no options; the parameterless start, stop and reset
    // methods below follow the same pattern.
    myTransport.doRequest("forceGc", null);
  }

  @NotNull
  public InetSocketAddress getAddress() {
    // Delegates to the transport that Builder.build created.
    InetSocketAddress address = myTransport.getAddress();
    return address;
  }

  @NotNull
  public List<JfrConfig> getJfrConfigs() throws IOException {
    JsonElement jsonObj = myTransport.doRequest("getJfrConfigs", null);
    // Reads the reply as a JSON list and deserializes each element as a JfrConfig.
    return GsonUtil.deserializeList(HttpTransport.GSON, jsonObj, List.class, JfrConfig.class);
  }

  @NotNull
  public JvmTelemetry getJvmTelemetry() throws IOException {
    JsonElement jsonObj = myTransport.doRequest("getJvmTelemetry", null);
    return HttpTransport.GSON.fromJson(jsonObj, JvmTelemetry.class);
  }

  @NotNull
  public Map<? extends String, ? extends ProbeActivityMode> getProbeActivityModes() throws IOException {
    JsonElement jsonObj = myTransport.doRequest("getProbeActivityModes", null);
    // Keys are probe class names and values their activity modes, matching the map that
    // setProbeActivityModes sends.
    return GsonUtil.deserializeMap(HttpTransport.GSON, jsonObj, String.class, ProbeActivityMode.class);
  }

  public void setProbeActivityModes(@NotNull Map<? extends String, ? extends ProbeActivityMode> probeClassName2Mode) throws IOException {
    // The map goes to doRequest as the parameter object itself, with no wrapper class around it.
    myTransport.doRequest("setProbeActivityModes", probeClassName2Mode);
  }

  @NotNull
  public Status getStatus() throws IOException {
    JsonElement jsonObj = myTransport.doRequest("getStatus", null);
    return HttpTransport.GSON.fromJson(jsonObj, Status.class);
  }

  @NotNull
  public TotalCreatedObjects getTotalCreatedObjects() throws IOException {
    JsonElement jsonObj = myTransport.doRequest("getTotalCreatedObjects", null);
    return HttpTransport.GSON.fromJson(jsonObj, TotalCreatedObjects.class);
  }

  @NotNull
  public String getTriggers() throws IOException {
    JsonElement jsonObj = myTransport.doRequest("getTriggers", null);
    // The reply holds one string under "triggers", which is unwrapped from GetTriggersResult
    // before returning.
    return HttpTransport.GSON.fromJson(jsonObj, GetTriggersResult.class).myTriggers;
  }

  public void resetAllocationProfiling() throws IOException {
    myTransport.doRequest("resetAllocationProfiling", null);
  }

  public void resetCpuProfiling() throws IOException {
    myTransport.doRequest("resetCpuProfiling", null);
  }

  public void resetExceptionProfiling() throws IOException {
    myTransport.doRequest("resetExceptionProfiling", null);
  }

  public void resetJfr() throws IOException, ControllerException {
    myTransport.doRequest("resetJfr", null);
  }

  public void resetMonitorProfiling() throws IOException {
    myTransport.doRequest("resetMonitorProfiling", null);
  }

  public void resetTelemetry() throws IOException {
    myTransport.doRequest("resetTelemetry", null);
  }

  public void resetThreadProfiling() throws IOException {
    myTransport.doRequest("resetThreadProfiling", null);
  }

  public void setTriggers(@NotNull String triggers, boolean append) throws IOException, ControllerException {
    // Both values travel in one object under the JSON keys "triggers" and "append".
    SetTriggersParams params = new SetTriggersParams(triggers, append);
    myTransport.doRequest("setTriggers", params);
  }

  public void startAllocationProfiling(@NotNull AllocationProfilingOptions options) throws IOException, ControllerException {
    myTransport.doRequest("startAllocationProfiling", options);
  }

  public void startCpuProfiling(@NotNull CpuProfilingOptions options) throws IOException, ControllerException {
    myTransport.doRequest("startCpuProfiling", options);
  }

  public void startExceptionProfiling() throws IOException {
    myTransport.doRequest("startExceptionProfiling", null);
  }

  public void startJfr(@NotNull JfrOptions options) throws IOException, ControllerException  {
    myTransport.doRequest("startJfr", options);
  }

  public void startMonitorProfiling() throws IOException {
    myTransport.doRequest("startMonitorProfiling", null);
  }

  public void startTelemetry() throws IOException {
    myTransport.doRequest("startTelemetry", null);
  }

  public void startThreadProfiling(@NotNull ThreadProfilingOptions options) throws IOException {
    myTransport.doRequest("startThreadProfiling", options);
  }

  public void stopAllocationProfiling() throws IOException {
    myTransport.doRequest("stopAllocationProfiling", null);
  }

  public void stopCpuProfiling() throws IOException {
    myTransport.doRequest("stopCpuProfiling", null);
  }

  public void stopExceptionProfiling() throws IOException {
    myTransport.doRequest("stopExceptionProfiling", null);
  }

  public void stopJfr() throws IOException, ControllerException {
    myTransport.doRequest("stopJfr", null);
  }

  public void stopMonitorProfiling() throws IOException {
    myTransport.doRequest("stopMonitorProfiling", null);
  }

  public void stopTelemetry() throws IOException {
    myTransport.doRequest("stopTelemetry", null);
  }

  public void stopThreadProfiling() throws IOException {
    myTransport.doRequest("stopThreadProfiling", null);
  }

  /**
   * Fields left unset keep their Java defaults, null host and proxy path with zero port and
   * timeouts, while trustAllSslCertificates starts as true.
   */
  public static final class Builder {
    @Nullable private String myHost;
    private int myPort;
    @Nullable private String myReverseProxyPath;
    private boolean myTrustAllSslCertificates = true;
    private int myConnectTimeoutMs;
    private int myReadTimeoutMs;

    /**
     * Reached only through Controller.newBuilder.
     */
    private Builder() {}

    @NotNull
    public Controller build() {
      // A negative port means connecting to the agent of the current JVM
      if (myPort < 0) {
        // Runs only for a negative port, as set by self(); for example, port(-1).build() takes
        // both the port and the host string from SelfProfilingUtil, overwriting any host set
        // earlier.
        InetSocketAddress address = getAgentAddress();
        myPort = address.getPort();
        myHost = address.getHostString();
      }
      // Checked after the agent lookup so that a resolved port is validated too; 0xFFFF is 65535,
      // and a builder whose port was never set still holds 0 and fails here.
      Asserts.requireFalse(myPort < 1 || myPort > 0xFFFF, "Port out of range:" + myPort);

      // The version is hard-coded to v3, and the other values pass through unchanged, including a
      // null host or proxy path and zero timeouts.
      HttpTransport transport = HttpTransport.newBuilder()
          .host(myHost)
          .port(myPort)
          .apiVersion("v3")
          .reverseProxyPath(myReverseProxyPath)
          .trustAllSslCertificates(myTrustAllSslCertificates)
          .connectTimeout(myConnectTimeoutMs)
          .readTimeout(myReadTimeoutMs)
          .build();

      return new Controller(transport);
    }

    @NotNull
    public Builder connectTimeout(int ms) {
      myConnectTimeoutMs = ms;
      return this;
    }

    @NotNull
    private InetSocketAddress getAgentAddress() {
      // Falls back to 30000 ms when no positive connect timeout is set; for example,
      // connectTimeout(0) or no call gives 30000, while connectTimeout(5000) gives 5000.
      int timeoutMs = myConnectTimeoutMs > 0 ? myConnectTimeoutMs : 30000;
      return SelfProfilingUtil.getAgentAddress(timeoutMs);
    }

    @NotNull
    public Builder host(@NotNull String host) {
      // A host set here is still replaced in build when the port is negative.
      myHost = host;
      return this;
    }

    @NotNull
    public Builder port(int port) {
      myPort = port;
      return this;
    }

    @NotNull
    public Builder readTimeout(int ms) {
      myReadTimeoutMs = ms;
      return this;
    }

    @NotNull
    public Builder reverseProxyPath(@Nullable String path) {
      myReverseProxyPath = path;
      return this;
    }

    public Builder self() {
      // -1 stands for the current JVM's agent, and build replaces it with that agent's actual
      // port.
      return port(-1);
    }

    @NotNull
    public Builder trustAllSslCertificates(boolean trust) {
      myTrustAllSslCertificates = trust;
      return this;
    }
  }

  /**
   * Parameter object for clearEventTables; the empty-list default is replaced by the caller's list
   * before sending.
   */
  private static final class ClearEventTables {
    @Expose
    @SerializedName("tables")
    @NotNull
    List<? extends String> myTables = Collections.emptyList();

    public ClearEventTables() {}
  }

  /**
   * Gson target for the getTriggers reply, read only through its triggers field.
   */
  private static final class GetTriggersResult {
    @Expose
    @SerializedName("triggers")
    @NotNull public final String myTriggers;

    public GetTriggersResult(@NotNull String triggers) {
      myTriggers = triggers;
    }
  }

  /**
   * Parameter object for setTriggers, built fresh for each call.
   */
  private static final class SetTriggersParams {
    @Expose
    @SerializedName("triggers")
    @NotNull public final String myTriggers;

    @Expose
    @SerializedName("append")
    public final boolean myAppend;

    public SetTriggersParams(@NotNull String triggers, boolean append) {
      myTriggers = triggers;
      myAppend = append;
    }
  }

  /**
   * Because Gson runs this no-argument constructor, captureSnapshot returns the empty-string
   * default if the reply has no "path" field.
   */
  private static final class CaptureSnapshotResult {
    @Expose
    @SerializedName("path")
    @NotNull public String myPath = "";

    public CaptureSnapshotResult() {}
  }
}
