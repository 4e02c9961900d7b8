/*
 * Process-wide mutable store of JVM and process telemetry held in plain static fields. It covers
 * heap and non-heap memory, class and thread counts, garbage collection totals, CPU time and
 * usage, process memory and uptime. Both memory maximums start at -1 rather than 0 until assigned.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;

import java.util.HashMap;

public class TelemetryValues {
  public static boolean ourOnceUpdated;

  public static long ourHeapMemoryUsed;
  public static long ourHeapMemoryCommitted;
  public static long ourHeapMemoryMax = -1;

  public static long ourNonHeapMemoryUsed;
  public static long ourNonHeapMemoryCommitted;
  public static long ourNonHeapMemoryMax = -1;

  public static int ourLoadedClassCount;
  public static int ourUnloadedClassCount;

  public static int ourLiveThreadCount;
  public static int ourDaemonThreadCount;
  public static int ourTotalStartedThreadCount;

  public static long ourGcTotalCollectionTimeMs;
  public static long ourGcTotalCollectionCount;

  public static int ourCpuTimeMs;
  public static long ourCpuTimeTotalNs;
  public static long ourCpuTimeKernelNs;
  public static long ourCpuTimeSystemNs;
  public static int ourCpuUsagePercent;

  public static long ourProcessMemoryUsed;

  /**
   * Only the map reference is volatile; entries of the HashMap carry no synchronization of their
   * own.
   */
  @NotNull
  @org.jetbrains.annotations.NotNull
  public volatile static HashMap<String, Long> ourHeapMemoryPoolName2UsedBytes = new HashMap<>();
  @NotNull
  @org.jetbrains.annotations.NotNull
  public volatile static HashMap<String, Long> ourNonHeapMemoryPoolName2UsedBytes  = new HashMap<>();

  public static long ourUptimeMs;
}
