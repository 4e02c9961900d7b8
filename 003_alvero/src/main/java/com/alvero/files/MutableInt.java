/*
 * Holds a mutable int so a method can hand a value back through an argument, as
 * NumberParser.isUnsupportedJava does with the parsed version.
 */
package com.alvero.files;

public class MutableInt {
    private int value;

    public MutableInt(int value) {
        this.value = value;
    }

    public MutableInt() {
        this(0);
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void addValue(int value) {
        this.value += value;
    }

    /**
     * Returns the value as it was before the increment.
     */
    public int getAndIncrement() {
        return this.value++;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
