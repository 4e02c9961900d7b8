/*
 * Holds per-launch profiler options and converts them to and from Java properties text. The
 * constructor reads the text over the field defaults. serialize writes only the fields that differ
 * from a fresh default instance, plus the options string. serializeIfChanged turns an all-default
 * result into null, so nothing needs storing. ArchitectureDetector reads and replaces
 * forcedArchitecture.
 */
package com.alvero.ide;

import com.alvero.util.CpuArch;
import com.alvero.files.StringUtils;
import com.alvero.preconditions.NotNull;
import com.alvero.preconditions.Nullable;
import com.alvero.protocol.ProfilingFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public final class LaunchSettings {
  /**
   * UNKNOWN means no choice has been made; ArchitectureDetector keeps any other value as the
   * user's choice.
   */
  public @NotNull CpuArch forcedArchitecture = CpuArch.UNKNOWN;
  public long profilingFlags = 4L;
  public boolean launchUi = true;
  private @NotNull String additionalOptions = "on_exit=snapshot";

  public LaunchSettings(@Nullable String text) {
    Properties props = new Properties();

    // Null text leaves every field at its default; an IOException from loading is rethrown
    // unchecked.
    if (text != null) {
      try {
        props.load(new ByteArrayInputStream(StringUtils.getUtf8Bytes(text)));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    try {
      String flagsString = props.getProperty("startup");
      if (flagsString != null) {
        // A non-numeric value is ignored and the default flags of 4 stay.
        profilingFlags = Long.parseLong(flagsString);
      }
    } catch (Exception ignore) {
    }

    String launchUiProp = props.getProperty("launch-ui");
    if (launchUiProp != null) {
      // Any value other than exactly "true" turns the UI launch off, so "TRUE" or "yes" both read
      // as false.
      launchUi = "true".equals(launchUiProp);
    }

    String forcedArchitectureProp = props.getProperty("force-architecture");
    if (forcedArchitectureProp != null) {
      forcedArchitecture = CpuArch.fromName(forcedArchitectureProp);
    }

    String additionalOptions2 = props.getProperty("additional-options2");

    // The newer key replaces the options wholesale. The older key is appended to the default, so
    // "delay=5" gives "on_exit=snapshot,delay=5", and an empty older value leaves the default
    // alone.
    if (additionalOptions2 != null) {
      additionalOptions = additionalOptions2;
    } else {
      String additionalOptions1 = props.getProperty("additional-options");
      if (additionalOptions1 != null) {
        if (!additionalOptions1.isEmpty()) {
          additionalOptions += ("," + additionalOptions1);
        }
      }
    }
  }

  public LaunchSettings() {
    this(null);
  }

  public @NotNull String getAdditionalOptions() {
    return additionalOptions;
  }

  /**
   * Normalises a comma-separated list by trimming each part and rejoining the parts through
   * appendWithComma.
   */
  public void setAdditionalOptions(@NotNull String text) {
    StringBuilder sb = new StringBuilder();
    for (String part : text.split(",")) {
      StringUtils.appendWithComma(sb, (CharSequence) part.trim());
    }
    additionalOptions = sb.toString();
  }

  public void addDefaultDelay() {
    String options = getAdditionalOptions();
    // Any "delay=" substring counts as already set, so an existing delay is never overridden.
    if (!options.contains("delay=")) {
      setAdditionalOptions(options + ",delay=10000");
    }
  }

  public @NotNull String serialize() {
    Properties props = new Properties();
    LaunchSettings defaults = new LaunchSettings();
    if (defaults.profilingFlags != profilingFlags) {
      props.setProperty("startup", Long.toString(profilingFlags));
    }
    if (defaults.launchUi != launchUi) {
      props.setProperty("launch-ui", Boolean.toString(launchUi));
    }
    if (defaults.forcedArchitecture != forcedArchitecture) {
      props.setProperty("force-architecture", forcedArchitecture.getName());
    }
    // Always written, even at its default, so reading the text back replaces the options instead
    // of appending to them.
    props.setProperty("additional-options2", additionalOptions);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      props.store(bytes, null);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    String text;
    try {
      text = bytes.toString(StringUtils.UTF8_CHARSET.name());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    if (text.startsWith("#")) { // drop the leading comment line written by Properties.store
      // Skips the comment text and then every line break after it. Otherwise the timestamp in that
      // comment could make two equal sets of settings serialize differently, which
      // serializeIfChanged depends on not happening.
      int commentEnd = 1;
      while ((text.charAt(commentEnd) != '\n') && (text.charAt(commentEnd) != '\r')) {
        commentEnd++;
      }
      while ((text.charAt(commentEnd) == '\n') || (text.charAt(commentEnd) == '\r')) {
        commentEnd++;
      }
      text = text.substring(commentEnd);
    }
    return text;
  }

  public @Nullable String serializeIfChanged() {
    String serializedSettings = serialize().trim();
    // Compared with a fresh default's output, both trimmed, so only settings that differ from the
    // defaults produce text.
    String serializedEmptySettings = new LaunchSettings().serialize().trim();
    return serializedSettings.equals(serializedEmptySettings) ? null : serializedSettings;
  }

  /**
   * profilingFlags holds the profiling mode flags, which ProfilingFlags decodes.
   */
  public boolean isCpuProfiling() {
    return ProfilingFlags.isCpuProfiling(profilingFlags);
  }

  /**
   * Each of these predicates decodes the same profilingFlags value through ProfilingFlags.
   */
  public boolean isCpuTracing() {
    return ProfilingFlags.isCpuTracing(profilingFlags);
  }

  public boolean isAsyncCpuSampling() {
    return ProfilingFlags.isAsyncCpuSampling(profilingFlags);
  }

  public boolean isAsyncPeriodicSampling() {
    return ProfilingFlags.isAsyncPeriodicSampling(profilingFlags);
  }

  public boolean isCpuCallCounting() {
    return ProfilingFlags.isCpuCallCounting(profilingFlags);
  }
}
