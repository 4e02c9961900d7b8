/*
 * Read-only snapshot of profiling state that Gson fills from JSON. Each exposed field takes the
 * value of the key named in its @SerializedName. The class has only getters, so nothing in it
 * changes a value after parsing. Boolean flags say which kinds of profiling are on, and the option
 * objects hold settings for allocation, CPU, thread and JFR profiling. Field initializers supply
 * the values used when a key is absent: an empty name, false flags, zero pid and fresh option
 * objects.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;

@SuppressWarnings({"UnusedDeclaration", "FieldMayBeFinal"})
public final class Status {

  // Stays 0 when the JSON has no pid key, since no code here assigns it.
  @Expose
  @SerializedName("pid")
  private int myPid;

  @Expose
  @SerializedName("appName")
  private String myAppName = "";

  @Expose
  @SerializedName("allocationProfiling")
  private boolean myAllocationProfiling;

  // Created up front so the getter returns an object even when the JSON omits this key. Gson
  // builds the class through its implicit no-argument constructor, which runs these initializers.
  @Expose
  @SerializedName("allocationProfilingOptions")
  @NotNull
  private AllocationProfilingOptions myAllocationProfilingOptions = new AllocationProfilingOptions();

  @Expose
  @SerializedName("cpuProfilingOptions")
  @NotNull
  private CpuProfilingOptions myCpuProfilingOptions = new CpuProfilingOptions();

  @Expose
  @SerializedName("threadProfilingOptions")
  @NotNull
  private ThreadProfilingOptions myThreadProfilingOptions = new ThreadProfilingOptions();

  @Expose
  @SerializedName("cpuProfiling")
  private boolean myCpuProfiling;

  @Expose
  @SerializedName("exceptionProfiling")
  private boolean myExceptionProfiling;

  @Expose
  @SerializedName("jfr")
  private boolean myJfr;

  @Expose
  @SerializedName("jfrOptions")
  @NotNull
  private JfrOptions myJfrOptions = new JfrOptions();

  @Expose
  @SerializedName("monitorProfiling")
  private boolean myMonitorProfiling;

  @Expose
  @SerializedName("threadProfiling")
  private boolean myThreadProfiling;

  @Expose
  @SerializedName("telemetry")
  private boolean myTelemetry;

  public int getPid() {
    return myPid;
  }

  @NotNull
  public String getAppName() {
    return myAppName;
  }

  public boolean isAllocationProfiling() {
    return myAllocationProfiling;
  }

  @NotNull
  public AllocationProfilingOptions getAllocationProfilingOptions() {
    return myAllocationProfilingOptions;
  }

  @NotNull
  public CpuProfilingOptions getCpuProfilingOptions() {
    return myCpuProfilingOptions;
  }

  @NotNull
  public ThreadProfilingOptions getThreadProfilingOptions() {
    return myThreadProfilingOptions;
  }

  public boolean isCpuProfiling() {
    return myCpuProfiling;
  }

  public boolean isExceptionProfiling() {
    return myExceptionProfiling;
  }

  public boolean isJfr() {
    return myJfr;
  }

  @NotNull
  public JfrOptions getJfrOptions() {
    return myJfrOptions;
  }

  public boolean isMonitorProfiling() {
    return myMonitorProfiling;
  }

  public boolean isThreadProfiling() {
    return myThreadProfiling;
  }

  public boolean isTelemetry() {
    return myTelemetry;
  }
}
