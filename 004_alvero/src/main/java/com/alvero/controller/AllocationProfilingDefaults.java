/*
 * Fixed default numbers for allocation profiling; the heap sampling interval is 131072 (128 ×
 * 1024).
 */
package com.alvero.controller;

import com.alvero.util.TsClass;

@TsClass
public class AllocationProfilingDefaults {
    public static final int RECORD_EACH = 10;
    public static final int SIZE_LIMIT = 4096;
    public static final int HEAP_SAMPLING_INTERVAL = 128 * 1024;
}
