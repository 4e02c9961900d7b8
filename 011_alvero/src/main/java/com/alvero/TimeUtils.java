/*
 * Instant helpers that treat both null and the epoch as "unset", plus fixed zones and
 * unit-conversion constants. The comparison helpers build on isSet, so an unset side never counts
 * as earlier or later.
 */
package com.alvero;

import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;

import java.time.Instant;
import java.time.ZoneId;

public interface TimeUtils {
    @NotNull
    ZoneId SYSTEM_ZONE = ZoneId.systemDefault();
    @NotNull
    ZoneId UTC_ZONE = ZoneId.of("Z");

    @NotNull
    Instant UNSET_INSTANT = Instant.EPOCH;

    long NANOS_PER_SECOND = 1000000000;
    long NANOS_PER_MILLI = 1000000;
    long MICROS_PER_MILLI = 1000;
    long MILLIS_PER_SECOND = 1000;
    long HUNDRED = 100;

    static boolean isSet(@Nullable Instant time) {
        return time != null && !time.equals(UNSET_INSTANT);
    }

    static boolean isUnset(@Nullable Instant time) {
        return !isSet(time);
    }

    /**
     * Returns false rather than throwing when either side is the epoch, so with one side unset
     * both isBefore(a, b) and isAfter(a, b) are false.
     */
    static boolean isBefore(@NotNull Instant a, @NotNull Instant b) {
        return isSet(a) && isSet(b) && a.isBefore(b);
    }

    static boolean isAfter(@NotNull Instant a, @NotNull Instant b) {
        return isSet(a) && isSet(b) && a.isAfter(b);
    }

    /**
     * Multiplying by a million overflows silently once the input goes past about 9.2 trillion
     * milliseconds.
     */
    static long millisToNanos(long millis) {
        return millis * NANOS_PER_MILLI;
    }

    /**
     * Integer division truncates toward zero: 1,999,999 ns gives 1 ms, and -1,500,000 ns gives -1
     * ms.
     */
    static long nanosToMillis(long nanos) {
        return nanos / NANOS_PER_MILLI;
    }

    @NotNull
    static Instant orEpoch(@Nullable Instant instant) {
        return instant == null ? UNSET_INSTANT : instant;
    }

    @Nullable
    static Instant nullIfUnset(@Nullable Instant instant) {
        return isUnset(instant) ? null : instant;
    }
}
