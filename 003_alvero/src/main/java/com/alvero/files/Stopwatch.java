/*
 * Measures time since construction or the last reset using System.nanoTime, which is monotonic and
 * unaffected by wall-clock changes.
 */
package com.alvero.files;

public final class Stopwatch {
    private long myStartNs;

    public Stopwatch() {
        reset();
    }

    public void reset() {
        myStartNs = System.nanoTime();
    }

    public long elapsedMillis() {
        // Integer division truncates, so 2,999,999 ns reports 2 ms.
        return (System.nanoTime() - myStartNs) / 1000000;
    }

    public long elapsedNanos() {
        return System.nanoTime() - myStartNs;
    }

    @Override
    public String toString() {
        long elapsedNs = elapsedNanos();
        return "{ms=" + (elapsedNs / 1000000) + "; ns=" + elapsedNs + "}";
    }
}
