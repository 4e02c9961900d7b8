/*
 * Returns String.hashCode of its argument, so a null string throws NullPointerException.
 */
package com.alvero.i;

public final class Hashing {
    public static int hash(String s) {
        return s.hashCode();
    }
}
