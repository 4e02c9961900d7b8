/*
 * Mutable boolean holder, starting false, passed around so callers can set and read a shared flag.
 */
package com.alvero.util;

public class ChangeFlag {

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public String toString() {
        return Boolean.toString(value);
    }

    private boolean value = false;

}
