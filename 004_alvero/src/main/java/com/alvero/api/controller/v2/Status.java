/*
 * Agent state returned by Controller.getStatus: the process id, the application name, one boolean
 * per profiling kind, and the settings in effect for allocation profiling and JFR. Each field is
 * filled from the JSON key named in its annotation and read through a getter. No setters exist, so
 * the object only changes through deserialization. Absent boolean keys read as false and an absent
 * pid as 0.
 */
package com.alvero.api.controller.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;

@SuppressWarnings("unused")
public final class Status {
  @Expose
  @SerializedName("pid")
  private int myPid;

  /**
   * Starts as an empty string so getAppName can keep its non-null promise when the key is missing.
   */
  @Expose
  @SerializedName("appName")
  private String myAppName = "";

  @Expose
  @SerializedName("allocationProfiling")
  private boolean myAllocationProfiling;

  /**
   * Non-null default for the same reason; this is the same settings type that
   * startAllocationProfiling sends.
   */
  @Expose
  @SerializedName("allocationProfilingSettings")
  private @NotNull AllocationProfilingSettings myAllocationProfilingSettings =
      new AllocationProfilingSettings();

  @Expose
  @SerializedName("asyncSamplingCpu")
  private boolean myAsyncSamplingCpu;

  @Expose
  @SerializedName("asyncSamplingPeriodic")
  private boolean myAsyncSamplingPeriodic;

  @Expose
  @SerializedName("callCounting")
  private boolean myCallCounting;

  @Expose
  @SerializedName("cpuProfiling")
  private boolean myCpuProfiling;

  @Expose
  @SerializedName("exceptionProfiling")
  private boolean myExceptionProfiling;

  @Expose
  @SerializedName("jfr")
  private boolean myJfr;

  /**
   * Default empty instance, whose config name and maximum size stay null unless the status reports
   * them.
   */
  @Expose
  @SerializedName("jfrSettings")
  private @NotNull JfrSettings myJfrSettings = new JfrSettings();

  @Expose
  @SerializedName("monitorProfiling")
  private boolean myMonitorProfiling;

  @Expose
  @SerializedName("threadProfiling")
  private boolean myThreadProfiling;

  @Expose
  @SerializedName("sampling")
  private boolean mySampling;

  @Expose
  @SerializedName("telemetry")
  private boolean myTelemetry;

  @Expose
  @SerializedName("tracing")
  private boolean myTracing;

  public int getPid() {
    return myPid;
  }

  public @NotNull String getAppName() {
    return myAppName;
  }

  public boolean isAllocationProfiling() {
    return myAllocationProfiling;
  }

  public @NotNull AllocationProfilingSettings getAllocationProfilingSettings() {
    return myAllocationProfilingSettings;
  }

  public boolean isAsyncSamplingCpu() {
    return myAsyncSamplingCpu;
  }

  public boolean isAsyncSamplingPeriodic() {
    return myAsyncSamplingPeriodic;
  }

  public boolean isCallCounting() {
    return myCallCounting;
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

  public @NotNull JfrSettings getJfrSettings() {
    return myJfrSettings;
  }

  public boolean isMonitorProfiling() {
    return myMonitorProfiling;
  }

  public boolean isThreadProfiling() {
    return myThreadProfiling;
  }

  public boolean isSampling() {
    return mySampling;
  }

  public boolean isTelemetry() {
    return myTelemetry;
  }

  public boolean isTracing() {
    return myTracing;
  }
}
