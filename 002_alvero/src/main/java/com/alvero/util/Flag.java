/*
 * Holds one mutable boolean, false until setValue changes it.
 */
package com.alvero.util;

public class Flag {
    private boolean value = false;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
