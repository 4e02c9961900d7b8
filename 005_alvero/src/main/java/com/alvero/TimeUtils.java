package com.alvero;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.time.Instant;
import java.time.ZoneId;

/**
 * Utility methods for date/time management.
 */

public interface TimeUtils {

// ==== GENERAL ====

	/**
	 * The system time zone.
	 */
	@NotNull
	ZoneId systemZone = ZoneId.systemDefault();

	/**
	 * The UTC zone.
	 */
	@NotNull
	ZoneId utcZone = ZoneId.of("Z");

	/**
	 * The epoch instant; treated as 'unset'.
	 */
	@NotNull
	Instant epoch = Instant.EPOCH;

// ==== UNITS ====

	long nanosPerSecond = 1_000_000_000L;
	/**
	 * Used by msToNs and nsToMs.
	 */
	long nanosPerMilli = 1_000_000L;
	long microsPerMilli = 1_000L;

	long millisPerSecond = 1_000L;

	long hundredUnits = 100L;

// ==== METHODS ====

	/**
	 * A non-null non-epoch value, i.e. meaningful.
	 *
	 * @see #isUnset(Instant)
	 */
	static boolean isSet(@Nullable Instant time) {
		// Epoch is treated as unset just like null.
		return time != null && !time.equals(epoch);
	}

	/**
	 * Returns true if not isSet(time)
	 *
	 * @see #isSet(Instant)
	 */
	static boolean isUnset(@Nullable Instant time) {
		return !isSet(time);
	}

	/**
	 * True if a is before b.
	 * If either a or b is not set, the result is false.
	 */
	static boolean isBefore(@NotNull Instant a, @NotNull Instant b) {
		// Unset arguments give false rather than an exception, so !isBefore does not imply isAfter
		// or equality.
		return isSet(a) && isSet(b) && a.isBefore(b);
	}

	/**
	 * True if a is after b.
	 * If either a or b is not set, the result is false.
	 */
	static boolean isAfter(@NotNull Instant a, @NotNull Instant b) {
		// Same rule as isBefore: false when either side is null or epoch.
		return isSet(a) && isSet(b) && a.isAfter(b);
	}

// ==== CONVERSIONS ====

	static long msToNs(long timeMs) {
		// Overflows silently for values beyond about 9.2e12 ms, roughly 292 years.
		return timeMs * TimeUtils.nanosPerMilli;
	}

	static long nsToMs(long timeNs) {
		// Integer division truncates toward zero: 1_999_999 ns gives 1 ms and -1 ns gives 0.
		return timeNs / TimeUtils.nanosPerMilli;
	}

// ==== MAPPERS ====

	/**
	 * Substitutes null with epoch.
	 */
	@NotNull
	static Instant orEpoch(@Nullable Instant time) {
		// Epoch input is returned unchanged.
		final var result = time == null ? epoch : time;

		return result;
	}

	/**
	 * Entities may have instant date/time fields with 'null' meaning 'unset'.
	 * Or with 'epoch' meaning 'unknown'. These are effectively equals.
	 * This utility method replaces all such values with 'null'. It allows to simplify checks in code.
	 *
	 * @see #orEpoch(Instant)
	 */
	@Nullable
	static Instant nullIfUnset(@Nullable Instant time) {
		// Both null and epoch give null; orEpoch maps the result back to epoch.
		return isUnset(time) ? null : time;
	}
}
