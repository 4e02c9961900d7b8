/*
 * Provides shared time zones, unit conversion factors, and helpers that treat the epoch instant as
 * an "undefined" marker interchangeable with null. Code can store UNDEFINED_DATE where a non-null
 * Instant is required and convert between the two forms with nullToUndefined and undefinedToNull.
 */
package com.alvero;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.time.Instant;
import java.time.ZoneId;

public interface TimeConstants {
    @NotNull ZoneId DEFAULT_ZONE = ZoneId.systemDefault();
    @NotNull ZoneId UTC_ZONE = ZoneId.of("Z");
    @NotNull Instant UNDEFINED_DATE = Instant.EPOCH;

    long NANOS_PER_SEC = 1000L * 1000L * 1000L;
    long NANOS_PER_MILLISECOND = 1000L * 1000L;
    long NANOS_PER_MICROSECOND = 1000L;

    long MKS_PER_MS = 1_000;

    long MS_PER_DS = 100;

    static boolean isDefined(@Nullable Instant instant) {
        return instant != null && !instant.equals(UNDEFINED_DATE);
    }

    static boolean isUndefined(final @Nullable Instant i) {
        return !isDefined(i);
    }

    /**
     * Returns false instead of throwing when either instant is undefined, so two undefined values
     * are neither before nor after each other.
     */
    static boolean isBefore(@NotNull Instant i1, @NotNull Instant i2) {
        return isDefined(i1) && isDefined(i2) && i1.isBefore(i2);
    }

    static boolean isAfter(@NotNull Instant i1, @NotNull Instant i2) {
        return isDefined(i1) && isDefined(i2) && i1.isAfter(i2);
    }

    static long msToNs(long ms) {
        return ms * NANOS_PER_MILLISECOND;
    }

    /**
     * Integer division truncates toward zero, e.g. 1,999,999 ns gives 1 ms.
     */
    static long nsToMs(long ns) {
        return ns / NANOS_PER_MILLISECOND;
    }

    static @NotNull Instant nullToUndefined(final @Nullable Instant i) {
        return i == null ? UNDEFINED_DATE : i;
    }

    static @Nullable Instant undefinedToNull(final @Nullable Instant i) {
        return isUndefined(i) ? null : i;
    }

}
