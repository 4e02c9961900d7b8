/*
 * Mutable long counter with a settable start value and no synchronization.
 */
package com.alvero.util;

/**
 * 64-bit counter.
 * The counter is NOT thread-safe.
 */
public class Counter2 {
    private long value;

    public Counter2(final long value) {
        this.value = value;
    }

    public Counter2() {
        this(0);
    }

    public void setValue(final long value) {
        this.value = value;
    }

    public void add(final long v) {
        value += v;
    }

    public long getAndIncrement() {
        // Returns the value before incrementing, so a new counter yields 0 first.
        return value++;
    }

    public long getValue() {
        return value;
    }
}
