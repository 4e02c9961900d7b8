/*
 * A mutable int holder without synchronization, also used to pass a value back through a
 * parameter.
 */
package com.alvero.util;

public class Counter {
    private int numValue;

    public Counter(int value) {
        numValue = value;
    }

    public Counter() {
        this(0);
    }

    public void set(int value) {
        numValue = value;
    }

    public void add(int delta) {
        numValue += delta;
    }

    public int getAndIncrement() {
        // Returns the value from before the increment.
        return numValue++;
    }

    public int get() {
        return numValue;
    }

    @Override
    public String toString() {
        return Integer.toString(numValue);
    }
}
