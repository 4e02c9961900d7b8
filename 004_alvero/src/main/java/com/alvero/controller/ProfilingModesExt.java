/*
 * Decodes a long bit set of profiling modes. Private single-bit constants are combined into public
 * group masks and mode values, and each predicate masks the input with a group and compares the
 * result to one mode value. Because the comparison tests equality, a predicate is true only when
 * exactly that mode's bits within the group are set; for instance, allocation bits 2, 8192 and
 * 16384 set together match no allocation mode. isCpuProfiling and the two ...Bit methods test a
 * single bit instead, and getMaskPresentation names each single bit.
 */
package com.alvero.controller;

import java.util.HashMap;

public class ProfilingModesExt {

    private static final long ALLOCATION_PROFILING_BIT = 2L;
    private static final long ALLOCATION_PROFILING_SAMPLED_STACKS_BIT = 8192L;
    private static final long ALLOCATION_PROFILING_OBJECT_COUNTING_BIT = 16384L;
    /**
     * 2L << 18 is 524288, one bit above SAMPLING_MODE_ASYNC_PERIODIC (262144), so all ten
     * single-bit constants are distinct bits.
     */
    private static final long ALLOCATION_PROFILING_HEAP_SAMPLING_BIT = 2L << 18;
    private static final long CPU_PROFILING_BIT = 4L;
    private static final long CPU_TRACING_BIT = 8L;
    private static final long CPU_CALL_COUNTING_BIT = 4096L;
    /**
     * 128 << 10 is 131072 and 256 << 10 is 262144; both are computed as int and widened to long.
     */
    public static final long SAMPLING_MODE_ASYNC_CPU = 128 << 10;
    public static final long SAMPLING_MODE_ASYNC_PERIODIC = 256 << 10;
    public static final long INTERNAL_ERROR_BIT = 256L;

    /**
     * Bit mask including ALLOCATION_PROFILING_BIT
     */
    public static final long ALLOCATION_PROFILING = ALLOCATION_PROFILING_BIT
        | ALLOCATION_PROFILING_SAMPLED_STACKS_BIT
        | ALLOCATION_PROFILING_OBJECT_COUNTING_BIT
        | ALLOCATION_PROFILING_HEAP_SAMPLING_BIT;

    /**
     * Exact stacks is the base bit alone, so it matches only when none of the three variant bits
     * is set.
     */
    public static final long ALLOCATION_PROFILING_EXACT_STACKS = ALLOCATION_PROFILING_BIT;

    public static final long ALLOCATION_PROFILING_SAMPLED_STACKS = ALLOCATION_PROFILING_BIT | ALLOCATION_PROFILING_SAMPLED_STACKS_BIT;

    public static final long ALLOCATION_PROFILING_OBJECT_COUNTING = ALLOCATION_PROFILING_BIT | ALLOCATION_PROFILING_OBJECT_COUNTING_BIT;

    public static final long ALLOCATION_PROFILING_HEAP_SAMPLING = ALLOCATION_PROFILING_BIT | ALLOCATION_PROFILING_HEAP_SAMPLING_BIT;

    /**
     * Bit mask including CPU_PROFILING_BIT
     */
    public static final long CPU_PROFILING = CPU_PROFILING_BIT | CPU_TRACING_BIT | CPU_CALL_COUNTING_BIT;
    public static final long CPU_SAMPLING = CPU_PROFILING_BIT;
    /**
     * Example: modes 8194 (2 | 8192) masked with ALLOCATION_PROFILING stay 8194, which equals
     * ALLOCATION_PROFILING_SAMPLED_STACKS, so isAllocModeSampledStacks is true and
     * isAllocModeExactStacks is false.
     */
    public static final long CPU_TRACING = CPU_PROFILING_BIT | CPU_TRACING_BIT;    public static boolean isAllocModeExactStacks(long profilingModes) {
        return (profilingModes & ALLOCATION_PROFILING) == ALLOCATION_PROFILING_EXACT_STACKS;
    }

    public static boolean isAllocModeSampledStacks(long profilingModes) {
        return (profilingModes & ALLOCATION_PROFILING) == ALLOCATION_PROFILING_SAMPLED_STACKS;
    }
    public static final long CPU_CALL_COUNTING = CPU_PROFILING_BIT | CPU_CALL_COUNTING_BIT;    public static boolean isAllocModeObjectCounting(long profilingModes) {
        return (profilingModes & ALLOCATION_PROFILING) == ALLOCATION_PROFILING_OBJECT_COUNTING;
    }

    public static boolean isAllocModeHeapSampling(long profilingModes) {
        return (profilingModes & ALLOCATION_PROFILING) == ALLOCATION_PROFILING_HEAP_SAMPLING;
    }

    public static boolean isCpuProfiling(long profilingModes) {
        return (profilingModes & CPU_PROFILING_BIT) != 0;
    }    public static final long SAMPLING_MODE = SAMPLING_MODE_ASYNC_CPU | SAMPLING_MODE_ASYNC_PERIODIC;

    public static boolean isSampling(long profilingModes) {
        // CPU_SAMPLING is the CPU bit alone, so sampling means bit 4 is set with neither tracing
        // (8) nor call counting (4096); with both 8 and 4096 set, none of the three CPU predicates
        // matches.
        return (profilingModes & CPU_PROFILING) == CPU_SAMPLING;
    }

    public static boolean isTracing(long profilingModes) {
        return (profilingModes & CPU_PROFILING) == CPU_TRACING;
    }

    public static boolean isCallCounting(long profilingModes) {
        return (profilingModes & CPU_PROFILING) == CPU_CALL_COUNTING;
    }

    /**
     * SAMPLING_MODE covers both async bits, so each of these predicates needs its own bit set and
     * the other one clear.
     */
    public static boolean isSamplingModeAsyncCpu(long profilingModes) {
        return (profilingModes & SAMPLING_MODE) == SAMPLING_MODE_ASYNC_CPU;
    }

    public static boolean isSamplingModeAsyncPeriodic(long profilingModes) {
        return (profilingModes & SAMPLING_MODE) == SAMPLING_MODE_ASYNC_PERIODIC;
    }

    public static boolean isCpuTracingBit(long profilingModes) {
        return (profilingModes & CPU_TRACING_BIT) != 0;
    }

    public static boolean isCpuCallCountingBit(long profilingModes) {
        return (profilingModes & CPU_CALL_COUNTING_BIT) != 0;
    }

    /**
     * Maps each single-bit constant, including INTERNAL_ERROR_BIT, to its constant name; group
     * masks such as CPU_PROFILING are not keys. A new map is built on every call.
     */
    public static HashMap<Long, String> getMaskPresentation() {
        HashMap<Long, String> masks = new HashMap<>();
        masks.put(ALLOCATION_PROFILING_BIT, "ALLOCATION_PROFILING_BIT");
        masks.put(ALLOCATION_PROFILING_SAMPLED_STACKS_BIT, "ALLOCATION_PROFILING_SAMPLED_STACKS_BIT");
        masks.put(ALLOCATION_PROFILING_OBJECT_COUNTING_BIT, "ALLOCATION_PROFILING_OBJECT_COUNTING_BIT");
        masks.put(ALLOCATION_PROFILING_HEAP_SAMPLING_BIT, "ALLOCATION_PROFILING_HEAP_SAMPLING_BIT");
        masks.put(CPU_PROFILING_BIT, "CPU_PROFILING_BIT");
        masks.put(CPU_TRACING_BIT, "CPU_TRACING_BIT");
        masks.put(CPU_CALL_COUNTING_BIT, "CPU_CALL_COUNTING_BIT");
        masks.put(SAMPLING_MODE_ASYNC_CPU, "SAMPLING_MODE_ASYNC_CPU");
        masks.put(SAMPLING_MODE_ASYNC_PERIODIC, "SAMPLING_MODE_ASYNC_PERIODIC");
        masks.put(INTERNAL_ERROR_BIT, "INTERNAL_ERROR_BIT");

        return masks;
    }
}
