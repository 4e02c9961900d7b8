package com.alvero.protocol;

import java.util.HashMap;

/**
 * Bit constants for a profiling-mode word, plus predicates that decode it. Allocation and CPU
 * modes are each a base bit plus optional modifier bits. The exact-mode predicates mask the whole
 * group and compare against one exact combination, so an extra modifier bit makes them fail. The
 * two sampling-mode bits are decoded the same way as a pair. getFlagNames gives display names for
 * the single bits.
 */
public class ProfilingFlags {
    /**
     * The raw bits are private. Outside code works with the masks, the aliases and the *_COMBINED
     * values.
     */
    private static final long ALLOCATION_PROFILING_FLAG = 0x00000002;
    private static final long ALLOCATION_SAMPLED_STACKS_FLAG = 0x00002000;
    private static final long ALLOCATION_OBJECT_COUNTING_FLAG = 0x00004000;
    private static final long ALLOCATION_HEAP_SAMPLING_FLAG = 0x00080000;

    private static final long CPU_PROFILING_FLAG = 0x00000004;
    private static final long CPU_TRACING_FLAG = 0x00000008;
    private static final long CPU_CALL_COUNTING_FLAG = 0x00001000;

    public static final long ASYNC_CPU_SAMPLING_MODE = 0x00020000;
    public static final long ASYNC_PERIODIC_SAMPLING_MODE = 0x00040000;
    /**
     * If both sampling bits are set, neither isAsyncCpuSampling nor isAsyncPeriodicSampling
     * returns true.
     */
    public static final long SAMPLING_MODE_MASK = ASYNC_CPU_SAMPLING_MODE | ASYNC_PERIODIC_SAMPLING_MODE;

    /**
     * The shift is done on an int and widened to long, giving 0x100.
     */
    public static final long INTERNAL_ERROR_FLAG = 1 << 8;

    public static final long ALLOCATION_MODE_MASK =
        ALLOCATION_PROFILING_FLAG |
        ALLOCATION_SAMPLED_STACKS_FLAG |
        ALLOCATION_OBJECT_COUNTING_FLAG |
        ALLOCATION_HEAP_SAMPLING_FLAG;

    public static final long ALLOCATION_PROFILING_FLAG_ALIAS = ALLOCATION_PROFILING_FLAG;

    /**
     * Each combined value is exactly what the matching predicate expects after masking: base bit
     * plus one modifier.
     */
    public static final long ALLOCATION_SAMPLED_STACKS_COMBINED =
            ALLOCATION_PROFILING_FLAG | ALLOCATION_SAMPLED_STACKS_FLAG;
    public static final long ALLOCATION_OBJECT_COUNTING_COMBINED =
            ALLOCATION_PROFILING_FLAG | ALLOCATION_OBJECT_COUNTING_FLAG;
    public static final long ALLOCATION_HEAP_SAMPLING_COMBINED =
            ALLOCATION_PROFILING_FLAG | ALLOCATION_HEAP_SAMPLING_FLAG;

    public static final long CPU_MODE_MASK = CPU_PROFILING_FLAG | CPU_CALL_COUNTING_FLAG | CPU_TRACING_FLAG;

    public static final long CPU_PROFILING_FLAG_ALIAS = CPU_PROFILING_FLAG;

    public static final long CPU_TRACING_COMBINED = CPU_TRACING_FLAG | CPU_PROFILING_FLAG;
    public static final long CPU_CALL_COUNTING_ONLY_COMBINED = CPU_CALL_COUNTING_FLAG | CPU_PROFILING_FLAG;

    /**
     * True only for the base bit with no modifiers. For example, flags 0x2002 masks to 0x2002,
     * which is not 0x2, so this returns false while isAllocationSampledStacks returns true. A
     * modifier without the base bit, such as 0x2000, matches no allocation predicate.
     */
    public static boolean isAllocationProfiling(long flags) {
        long mask =
                ALLOCATION_PROFILING_FLAG |
                ALLOCATION_SAMPLED_STACKS_FLAG |
                ALLOCATION_OBJECT_COUNTING_FLAG |
                ALLOCATION_HEAP_SAMPLING_FLAG;
        return (flags & mask) == ALLOCATION_PROFILING_FLAG;
    }

    public static boolean isAllocationSampledStacks(long flags) {
        long mask =
                ALLOCATION_PROFILING_FLAG |
                ALLOCATION_SAMPLED_STACKS_FLAG |
                ALLOCATION_OBJECT_COUNTING_FLAG |
                ALLOCATION_HEAP_SAMPLING_FLAG;
        return (flags & mask) == ALLOCATION_SAMPLED_STACKS_COMBINED;
    }

    public static boolean isAllocationObjectCounting(long flags) {
        long mask =
                ALLOCATION_PROFILING_FLAG |
                ALLOCATION_SAMPLED_STACKS_FLAG |
                ALLOCATION_OBJECT_COUNTING_FLAG |
                ALLOCATION_HEAP_SAMPLING_FLAG;
        return (flags & mask) == ALLOCATION_OBJECT_COUNTING_COMBINED;
    }

    public static boolean isAllocationHeapSampling(long flags) {
        long mask =
                ALLOCATION_PROFILING_FLAG |
                ALLOCATION_SAMPLED_STACKS_FLAG |
                ALLOCATION_OBJECT_COUNTING_FLAG |
                ALLOCATION_HEAP_SAMPLING_FLAG;
        return (flags & mask) == ALLOCATION_HEAP_SAMPLING_COMBINED;
    }

    /**
     * Tests only the base bit, so it is true for all three CPU modes. isCpuSamplingOnly is the
     * exact check.
     */
    public static boolean isCpuProfiling(long flags) {
        return (flags & CPU_PROFILING_FLAG) != 0;
    }

    /**
     * For example, flags 0xC (profiling plus tracing) fails here, because the masked value 0xC is
     * not 0x4. isCpuTracingAndProfiling returns true for it.
     */
    public static boolean isCpuSamplingOnly(long flags) {
        long mask = CPU_PROFILING_FLAG | CPU_CALL_COUNTING_FLAG | CPU_TRACING_FLAG;
        return (flags & mask) == CPU_PROFILING_FLAG;
    }

    public static boolean isCpuTracingAndProfiling(long flags) {
        long mask = CPU_PROFILING_FLAG | CPU_CALL_COUNTING_FLAG | CPU_TRACING_FLAG;
        return (flags & mask) == CPU_TRACING_COMBINED;
    }

    public static boolean isCpuCallCountingOnly(long flags) {
        long mask = CPU_PROFILING_FLAG | CPU_CALL_COUNTING_FLAG | CPU_TRACING_FLAG;
        // Matches 0x1004 exactly; 0x100C, which also has the tracing bit, does not match.
        return (flags & mask) == CPU_CALL_COUNTING_ONLY_COMBINED;
    }

    public static boolean isAsyncCpuSampling(long flags) {
        // Bits outside the sampling mask are ignored. 0x20000 matches here, but 0x60000 (both
        // sampling bits) does not.
        long sampling = flags & SAMPLING_MODE_MASK;
        return sampling == ASYNC_CPU_SAMPLING_MODE;
    }

    public static boolean isAsyncPeriodicSampling(long flags) {
        long sampling = flags & SAMPLING_MODE_MASK;
        return sampling == ASYNC_PERIODIC_SAMPLING_MODE;
    }

    /**
     * Tests the bit alone, with or without the CPU base bit. isCpuTracingAndProfiling needs both
     * bits.
     */
    public static boolean isCpuTracing(long flags) {
        return (flags & CPU_TRACING_FLAG) != 0;
    }

    public static boolean isCpuCallCounting(long flags) {
        return (flags & CPU_CALL_COUNTING_FLAG) != 0;
    }

    /**
     * Builds a new map on each call, keyed by single bits only. To name a combined word, a caller
     * has to test each key against it. The masks and combined values are not in the map.
     */
    public static HashMap<Long, String> getFlagNames() {
        HashMap<Long, String> result = new HashMap<>();
        result.put(ALLOCATION_PROFILING_FLAG, "ALLOCATION_PROFILING_BIT");
        result.put(ALLOCATION_SAMPLED_STACKS_FLAG, "ALLOCATION_PROFILING_SAMPLED_STACKS_BIT");
        result.put(ALLOCATION_OBJECT_COUNTING_FLAG, "ALLOCATION_PROFILING_OBJECT_COUNTING_BIT");
        result.put(ALLOCATION_HEAP_SAMPLING_FLAG, "ALLOCATION_PROFILING_HEAP_SAMPLING_BIT");

        result.put(CPU_PROFILING_FLAG, "CPU_PROFILING_BIT");
        result.put(CPU_TRACING_FLAG, "CPU_TRACING_BIT");
        result.put(CPU_CALL_COUNTING_FLAG, "CPU_CALL_COUNTING_BIT");

        result.put(ASYNC_CPU_SAMPLING_MODE, "SAMPLING_MODE_ASYNC_CPU");
        result.put(ASYNC_PERIODIC_SAMPLING_MODE, "SAMPLING_MODE_ASYNC_PERIODIC");

        result.put(INTERNAL_ERROR_FLAG, "INTERNAL_ERROR_BIT");

        return result;
    }
}
