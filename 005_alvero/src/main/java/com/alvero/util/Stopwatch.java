/*
 * Measures elapsed time since construction or the last reset using System.nanoTime, which is
 * monotonic, so wall-clock changes do not affect the readings. toString reports milliseconds and
 * nanoseconds taken from one reading.
 */
package com.alvero.util;

import com.alvero.TimeUtils;

public final class Stopwatch {

    private long startNanos;

    public Stopwatch() {
        reset();
    }

    public void reset() {
        startNanos = System.nanoTime();
    }

    public long getElapsedMillis() {
        return TimeUtils.nsToMs(System.nanoTime() - startNanos);
    }

    public long getElapsedNanos() {
        return System.nanoTime() - startNanos;
    }

    @Override
    public String toString() {
        long ns = getElapsedNanos();
        return "{" +
            "ms=" + TimeUtils.nsToMs(ns) +
            "; ns=" + ns +
        "}";
    }
}
