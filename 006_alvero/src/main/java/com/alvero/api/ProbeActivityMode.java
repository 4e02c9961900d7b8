/*
 * Three probe activity modes, each tied to an int code (OFF 0, ON 1, AUTO 2). findByValue maps a
 * code back to its mode by a linear search over values() and returns null for an unknown code such
 * as 3.
 */
package com.alvero.api;

import com.alvero.asserts.Nullable;

public enum ProbeActivityMode {
    OFF(0),
    ON(1),
    AUTO(2);

    public static final int[] ALL = new int[]{OFF.myValue, ON.myValue, AUTO.myValue};

    public final int myValue;

    ProbeActivityMode(int v) {
        myValue = v;
    }

    public static @Nullable ProbeActivityMode findByValue(final int v) {
        for (ProbeActivityMode m : values()) {
            if (m.myValue == v) {
                return m;
            }
        }
        return null;
    }
}
