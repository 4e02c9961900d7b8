/*
 * Describes one process so that it can be converted to and from JSON with Gson: the
 * @SerializedName fields carry the JSON keys, and the transient localId, label and displayName
 * stay in memory only. The two-argument constructor fills architecture, owner and host id by
 * querying Natives for the given pid, and leaves the agent unset. The full constructor takes every
 * value from the caller, including an agent endpoint. The agent counts as reachable only once a
 * positive port and a non-null address are both present, either from that constructor or from
 * setAgent. CPU time, wall time and CPU count are filled in afterwards through their setters.
 */
package com.alvero.attach;

import com.google.gson.annotations.SerializedName;
import com.alvero.Natives;
import com.alvero.clr.RuntimeMarker;
import com.alvero.files.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RuntimeMarker
public class ProcessInfo {

  @SerializedName("pid")
  public final int pid;
  @SerializedName("app")
  @NotNull
  public final ProcessDescriptor app;
  @SerializedName("user")
  @Nullable
  public final String user;
  @SerializedName("architecture")
  @NotNull
  public final String architecture;
  @SerializedName("agentPort")
  private int agentPort;
  @SerializedName("agentIpAddress")
  @Nullable
  private String agentIpAddress;
  @SerializedName("hostId")
  @NotNull
  private final String hostId;
  @SerializedName("cpuTimeNs")
  private long cpuTimeNs = -1;
  @SerializedName("timeNs")
  private long timeNs;

  @SerializedName("cpuCount")
  private int cpuCount = 1;

  /**
   * Gson skips transient fields, so localId, label and displayName never reach the JSON; localId
   * starts at -1 for objects built here.
   */
  private transient int localId = -1;
  @Nullable
  private transient String label;

  @Nullable
  private transient String displayName;

  /**
   * agentIpAddress stays null and agentPort is 0, so isAgentAvailable is false until setAgent
   * supplies both values.
   */
  public ProcessInfo(int pid, @NotNull ProcessDescriptor app) {
    this.pid = pid;
    this.app = app;
    this.architecture = Natives.getProcessCpuArchitecture(pid).getName();
    this.user = Natives.getProcessOwner(pid);
    this.agentPort = 0;
    this.hostId = Natives.getHostId();
  }

  /**
   * Nothing is looked up here: hostId, user and architecture are stored exactly as passed.
   */
  public ProcessInfo(int pid,
                     @NotNull String hostId,
                     @NotNull ProcessDescriptor app,
                     @Nullable String user,
                     @NotNull String architecture,
                     @NotNull String agentIpAddress,
                     int agentPort) {
    this.pid = pid;
    this.hostId = hostId;
    this.app = app;
    this.user = user;
    this.architecture = architecture;
    this.agentIpAddress = agentIpAddress;
    this.agentPort = agentPort;
  }

  @NotNull
  public String getDisplayName() {
    // Falls back to the pid as text, e.g. pid 4242 with no display name set gives "4242".
    return displayName != null ? displayName : Integer.toString(pid);
  }

  public void setDisplayName(@Nullable String displayName) {
    this.displayName = displayName;
  }

  @NotNull
  public String getUser() {
    // A null owner, as the local constructor may store, is shown as "<unknown>".
    return StringUtils.defaultIfNull(user, "<unknown>");
  }

  public int getPid() {
    return pid;
  }

  @NotNull
  public String getHostId() {
    return hostId;
  }

  public boolean isAgentAvailable() {
    return agentPort > 0 && agentIpAddress != null;
  }

  public int getAgentPort() {
    return agentPort;
  }

  @Nullable
  public String getAgentIpAddress() {
    return agentIpAddress;
  }

  public void setAgent(int agentPort, @NotNull String agentIpAddress) {
    this.agentPort = agentPort;
    this.agentIpAddress = agentIpAddress;
  }

  public String getCommandLine() {
    return app.commandLine;
  }

  public String getAppName() {
    return app.appName;
  }

  public long getCpuTimeNs() {
    return cpuTimeNs;
  }

  public void setCpuTimeNs(long cpuTimeNs) {
    this.cpuTimeNs = cpuTimeNs;
  }

  public long getTimeNs() {
    return timeNs;
  }

  public void setTimeNs(long timeNs) {
    this.timeNs = timeNs;
  }

  public int getCpuCount() {
    return cpuCount;
  }

  public void setCpuCount(int cpuCount) {
    this.cpuCount = cpuCount;
  }

  public int getLocalId() {
    return localId;
  }

  public void setLocalId(int processId) {
    this.localId = processId;
  }

  @Nullable
  public String getLabel() {
    return label;
  }

  public void setLabel(@Nullable String label) {
    this.label = label;
  }
}
