/*
 * Formats a duration in milliseconds as text on a Writer. Three shared constants choose the form:
 * a clock form without milliseconds, a clock form with milliseconds, or the raw millisecond count.
 * The clock forms go through the static format method, which splits the value into days, hours,
 * minutes and seconds.
 */
package com.alvero.probes.triggers.macros;

public abstract class DurationFormatter {
  /**
   * A private constructor means the only subclasses are the anonymous constants declared here.
   */
  private DurationFormatter() {
  }

  public abstract void format(Writer writer, long ms);

  public static final DurationFormatter HH_MM_SS = new DurationFormatter() {
    @Override
    public void format(Writer writer, long ms) {
      DurationFormatter.format(writer, ms, false);
    }
  };

  public static final DurationFormatter HH_MM_SS_ms = new DurationFormatter() {
    @Override
    public void format(Writer writer, long ms) {
      DurationFormatter.format(writer, ms, true);
    }
  };

  public static final DurationFormatter RAW_MS = new DurationFormatter() {
    @Override
    public void format(Writer writer, long ms) {
      writer.write(ms);
    }
  };

  /**
   * 90061001 ms gives 90061 s: 1 day, leaving 3661 s, which is 1 hour, 1 minute and 1 second. The
   * output is 1 day 1:01:01, plus .001 when includeMs is set.
   */
  static void format(Writer writer, long ms, boolean includeMs) {
    long restInSeconds = ms / 1000;

    long days = restInSeconds / (3600L * 24L);
    restInSeconds -= days * 3600L * 24L;
    long hours = restInSeconds / 3600L;
    restInSeconds -= hours * 3600L;
    long minutes = restInSeconds / 60L;
    restInSeconds -= minutes * 60L;
    long seconds = restInSeconds;

    // Days appear only when nonzero, with the singular word for exactly one day.
    if (days != 0) {
      writer.write(days);
      writer.write(days == 1 ? " day " : " days ");
    }

    // Hours appear only when nonzero. Without hours, minutes are unpadded, so 65000 ms writes 1,
    // :0, 5, giving 1:05.
    if (hours != 0) {
      writer.write(hours);
      writer.write(minutes < 10 ? ":0" : ":");
      writer.write(minutes);
      writer.write(seconds < 10 ? ":0" : ":");
      writer.write(seconds);
    } else {
      writer.write(minutes);
      writer.write(seconds < 10 ? ":0" : ":");
      writer.write(seconds);
    }

    // The millisecond remainder is padded to three digits, so 7 gets 00 first and 45 gets 0 first.
    if (includeMs) {
      writer.write(".");
      long _ms = ms % 1000;
      if (_ms < 10) {
        writer.write("00");
      } else if (_ms < 10 * 10) {
        writer.write("0");
      }
      writer.write(_ms);
    }
  }
}
