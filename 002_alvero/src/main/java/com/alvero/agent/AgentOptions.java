/*
 * Holds the settings used to launch the profiling agent and converts them to and from a Java
 * properties string. The constructor starts from the field defaults and overrides each one whose
 * key is present, ignoring numbers that fail to parse. toPropertiesString writes back only the
 * values that differ from a freshly built default instance, in a form the constructor reads back.
 * startupTime doubles as a bit mask read by hasOption, which AgentCommandLine uses to pick
 * allocation, CPU and monitor entries; the allocation options and additionalOptions supply further
 * entries.
 */
package com.alvero.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import com.alvero.flags.Options;
import com.alvero.process.Bitness;
import com.alvero.settings.AgentSettings;
import com.alvero.util.Strings;

public final class AgentOptions {
    /**
     * Also a bit mask for hasOption: the default 4 has only bit 4 set, which selects CPU sampling
     * without allocation or monitor recording.
     */
    public long startupTime = 4;
    public final Options allocationOptions = new Options(
                true, // record each
                10, // record each parameter
                true, // limit allocation size
                1024 * 1024, // allocation size limit
                false); // sampled allocation recording
    public boolean launchUi = true;
    public Bitness bitness;
    /** Guaranteed not to be null */
    private String additionalOptions = "onexit=snapshot";

    /**
     * Constructs default agent options.
     */
    public AgentOptions() {
        this(null);
    }

    /**
     * Constructs agent options using the specified properties string.
     * 
     * @param propertiesString
     *            properties string or null
     */
    public AgentOptions(final String propertiesString) {
        // With a null string p stays empty, so every field keeps its default except bitness, which
        // becomes UNKNOWN, and allocationOptions.sampled, which is set to false.
        final Properties p = new Properties();
        if (propertiesString != null) {
            try {
                p.load(new ByteArrayInputStream(Strings.toUtf8Bytes(propertiesString)));
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            final String v0 = p.getProperty("startup");
            if (v0 != null) {
                // A non-numeric value throws NumberFormatException, which is caught below, leaving
                // the default 4.
                startupTime = Long.parseLong(v0);
            }
        } catch (final Exception e) {
            // nothing
        }
        {
            final String v1 = p.getProperty("launch-ui");
            if (v1 != null) {
                // Any value other than the exact string true, such as TRUE or yes, turns the UI
                // launch off.
                launchUi = "true".equals(v1);
            }
        }
        {
            final String v = p.getProperty("force-bitness");
            if ("32".equals(v)) {
                bitness = Bitness._32;
            } else if ("64".equals(v)) {
                bitness = Bitness._64;
            } else {
                // Absent or unrecognised values give UNKNOWN, so bitness is not null right after
                // construction.
                bitness = Bitness.UNKNOWN;
            }
        }
        {
            // additional-options2 replaces the list as given, even when empty. Only when it is
            // absent is the additional-options key appended to the default; for example, delay=5
            // gives onexit=snapshot,delay=5.
            final String v = p.getProperty("additional-options2");
            if (v != null) {
                additionalOptions = v;
            } else {
                final String v1 = p.getProperty("additional-options");
                if (v1 != null && !v1.isEmpty()) {
                    additionalOptions += "," + v1;
                }
            }
        }
        {
            final String v = p.getProperty("alloc-record-each-enabled");
            if (v != null) {
                allocationOptions.recordEachEnabled = "true".equals(v);
            }
        }
        {
            final String v = p.getProperty("alloc-record-each");
            if (v != null) {
                try {
                    // If parsing fails, the default level 10 is kept; the same holds for the
                    // 1048576 size limit below.
                    allocationOptions.level = Integer.parseInt(v);
                } catch (final Exception e) {
                    // nothing
                }
            }
        }
        {
            final String v = p.getProperty("alloc-size-limit-enabled");
            if (v != null) {
                allocationOptions.sizeLimitEnabled = "true".equals(v);
            }
        }
        {
            final String v = p.getProperty("alloc-size-limit");
            if (v != null) {
                try {
                    allocationOptions.limit = Integer.parseInt(v);
                } catch (final Exception e) {
                    // nothing
                }
            }
        }
        {
            // Unlike the other keys, an absent alloc-sampled resets the flag to false, which
            // equals its default.
            allocationOptions.sampled = "true".equals(p.getProperty("alloc-sampled"));
        }
    }

    public String getAdditionalOptions() {
        if (additionalOptions != null) {
            return additionalOptions;
        }
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Trims every comma-separated entry and drops empty ones; for example, " a, ,b,," becomes a,b,
     * and a blank input stores an empty string.
     */
    public void setAdditionalOptions(final String newValue) {
        if (newValue == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // filter out empty/useless entries
        final StringBuilder b = new StringBuilder();
        final String[] split = newValue.split(",");
        for (final String oopt1 : split) {
            final String opt1 = oopt1.trim();
            if (opt1.isEmpty()) {
                continue;
            }
            if (b.length() != 0) {
                b.append(',');
            }
            b.append(opt1);
        }
        additionalOptions = b.toString();
    }

    /**
     * If agent options do not contain delay option, adds the delay option {@code delay=10000}.
     */
    public void ensureDelayOption() {
        final String opt = getAdditionalOptions();
        // Any occurrence of delay= counts, including one inside another option. If the list is
        // empty, the leading comma produces an empty entry that setAdditionalOptions drops,
        // leaving delay=10000.
        if (!opt.contains("delay=")) {
            setAdditionalOptions(opt + ",delay=10000");
        }
    }

    /**
     * Returns a string representation that can be parsed back using {@link AgentOptions#AgentOptions(String)}
     * constructor.
     */
    public String toPropertiesString() {
        final Properties p = new Properties();
        // The default instance is parsed from null, so its bitness is UNKNOWN. Any other bitness
        // that is neither _32 nor _64, such as null, throws below.
        final AgentOptions defaults = new AgentOptions();
        if (defaults.startupTime != startupTime) {
            p.setProperty("startup", Long.toString(startupTime));
        }
        if (defaults.launchUi != launchUi) {
            p.setProperty("launch-ui", Boolean.toString(launchUi));
        }
        if (defaults.bitness != bitness) {
            if (bitness == Bitness._32) {
                p.setProperty("force-bitness", "32");
            } else if (bitness == Bitness._64) {
                p.setProperty("force-bitness", "64");
            } else {
                throw new RuntimeException(String.valueOf(bitness));
            }
        }
        // Always written so that the constructor replaces the list instead of appending to
        // onexit=snapshot.
        p.setProperty("additional-options2", additionalOptions);
        // All five allocation keys are written together once any of them differs, since the
        // constructor treats a missing alloc-sampled as false.
        if (!defaults.allocationOptions.equals(this.allocationOptions)) {
            p.setProperty("alloc-record-each-enabled", Boolean.toString(allocationOptions.recordEachEnabled));
            p.setProperty("alloc-record-each", Integer.toString(allocationOptions.level));
            p.setProperty("alloc-size-limit-enabled", Boolean.toString(allocationOptions.sizeLimitEnabled));
            p.setProperty("alloc-size-limit", Integer.toString(allocationOptions.limit));
            p.setProperty("alloc-sampled", Boolean.toString(allocationOptions.sampled));
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            p.store(bos, null);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        String properties1;
        try {
            properties1 = bos.toString("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // properties will start with a comment attempting to include date and time information that
        // we don't really want
        if (properties1.startsWith("#")) {
            int i = 1;
            while (!(properties1.charAt(i) == '\n' || properties1.charAt(i) == '\r')) {
                i++;
            }
            while (properties1.charAt(i) == '\n' || properties1.charAt(i) == '\r') {
                i++;
            }
            properties1 = properties1.substring(i);
        }
        final String result = properties1;
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("Method must not return null");
    }

    public String toPropertiesStringOrNull() {
        final String s = toPropertiesString().trim();
        // Null means nothing differs from the defaults, judged by comparing the two serialised
        // forms.
        if (s.equals(new AgentOptions().toPropertiesString().trim())) {
            return null;
        }
        return s;
    }

    public boolean hasOption(final long option) {
        // Tests bits of startupTime. For example, 12 has bits 4 and 8 set, so hasOption(4L) and
        // hasOption(8L) are both true and CPU tracing is selected.
        return (startupTime & option) != 0;
    }

    public boolean needsBitnessDetection() {
        // Detection is wanted only when no bitness was forced and AgentSettings.isEnabled()
        // returns true.
        return bitness == Bitness.UNKNOWN && AgentSettings.isEnabled();
    }
}
