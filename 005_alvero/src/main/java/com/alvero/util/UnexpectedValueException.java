/*
 * Runtime exception whose message shows the offending value or values, each formatted by describe.
 */
package com.alvero.util;

import com.alvero.checks.Nullable;

public class UnexpectedValueException extends RuntimeException {

    public UnexpectedValueException(@Nullable Object value) {
        super("unexpected value: " + describe(value));
    }

    public UnexpectedValueException(@Nullable Object value1, @Nullable Object value2) {
        super("unexpected values:\nvalue1: " + describe(value1) + "\nvalue2: " + describe(value2));
    }

    /**
     * This primitive overload prints the number directly, without boxing it.
     */
    public UnexpectedValueException(long value) {
        super("unexpected value: " + value);
    }

    /**
     * Null prints as null, a Class as its toString, and a String in quotes. Anything else gives
     * its class name plus its toString when that call does not throw, so a throwing toString
     * cannot stop the exception from being built.
     */
    private static String describe(@Nullable Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Class<?>) {
            return value.toString();
        }
        if (value instanceof String) {
            return '"' + value.toString() + '"';
        }
        StringBuilder buf = new StringBuilder();
        buf.append("class=").append(value.getClass().getName());
        try {
            String toString = value.toString();
            buf.append(" toString=").append(toString);
        } catch (Throwable e) {
            // skip
        }
        return buf.toString();
    }

}
