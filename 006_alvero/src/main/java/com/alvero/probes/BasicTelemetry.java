package com.alvero.probes;

import com.alvero.probes.triggers.TelemetryValues;
import com.alvero.runtime.AgentNatives;

/**
 * Standard telemetry counters
 *
 */
public final class BasicTelemetry {
    /**
     * Eleven counters. GAUGE is used for current levels (loaded classes, live and daemon threads),
     * and MONOTONIC for cumulative totals such as started threads, CPU nanoseconds, allocations
     * and thrown exceptions. addTags returns Counter rather than AbsoluteValueCounter, which is
     * why the element type is Counter. The last two strings are the group and display name, for
     * example group Threads with name Daemon threads.
     */
    public static final Counter[] ourBasicTelemetryCounters = new Counter[]{
            new AbsoluteValueCounter(() -> TelemetryValues.ourLoadedClassCount, AbsoluteValueCounter.CounterUnit.NUMBER, AbsoluteValueCounter.MetricType.GAUGE, "alvero.classes.loaded.count", "Classes", "Loaded classes"),
            new AbsoluteValueCounter(() -> TelemetryValues.ourUnloadedClassCount, AbsoluteValueCounter.CounterUnit.NUMBER, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.classes.unloaded.count", "Classes", "Unloaded classes"),
            new AbsoluteValueCounter(() -> TelemetryValues.ourTotalStartedThreadCount, AbsoluteValueCounter.CounterUnit.NUMBER, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.threads.started.count", "Threads", "Started threads").addTags("threads"),
            new AbsoluteValueCounter(() -> TelemetryValues.ourLiveThreadCount, AbsoluteValueCounter.CounterUnit.NUMBER, AbsoluteValueCounter.MetricType.GAUGE, "alvero.threads.live.total.count", "Threads", "All threads").addTags("threads"),
            new AbsoluteValueCounter(() -> TelemetryValues.ourDaemonThreadCount, AbsoluteValueCounter.CounterUnit.NUMBER, AbsoluteValueCounter.MetricType.GAUGE, "alvero.threads.live.daemon.count", "Threads", "Daemon threads").addTags("threads"),
            new AbsoluteValueCounter(() -> TelemetryValues.ourCpuTimeTotalNs, AbsoluteValueCounter.CounterUnit.NS, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.cpu.process.total.ns", "CPU time", "Process (user + kernel)").addTags("cpu"),
            new AbsoluteValueCounter(() -> TelemetryValues.ourCpuTimeKernelNs, AbsoluteValueCounter.CounterUnit.NS, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.cpu.process.kernel.ns", "CPU time", "Process (kernel)").addTags("cpu"),
            new AbsoluteValueCounter(() -> TelemetryValues.ourCpuTimeSystemNs, AbsoluteValueCounter.CounterUnit.NS, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.cpu.system.total.ns", "CPU time", "System").addTags("cpu"),
            new AbsoluteValueCounter(AgentNatives::getTotalCreatedObjectCount, AbsoluteValueCounter.CounterUnit.NUMBER, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.allocations.count", "Object allocations", "Objects").addTags("allocations"),
            new AbsoluteValueCounter(AgentNatives::getTotalCreatedObjectSize, AbsoluteValueCounter.CounterUnit.BYTE, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.allocations.size", "Object allocations", "Bytes").addTags("allocations"),
            new AbsoluteValueCounter(AgentNatives::getTotalExceptionsThrown, AbsoluteValueCounter.CounterUnit.NUMBER, AbsoluteValueCounter.MetricType.MONOTONIC, "alvero.exceptions.count", "Exceptions", "Thrown exceptions").addTags("exceptions"),
    };
}
