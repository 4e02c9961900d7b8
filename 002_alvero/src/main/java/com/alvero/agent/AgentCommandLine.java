/*
 * Assembles the JVM argument that loads the profiling agent. buildAgentArgument validates its
 * inputs and loads AgentSettings to get the profiler directory and the agent library path for the
 * requested bitness. It stores these, with the IDE port, in an immutable instance. toJvmArgument
 * then joins the agent path, escaped if the style asks for it, with the comma-separated option
 * string that buildOptionString derives from AgentOptions flags, the session name and any extra
 * options.
 */
package com.alvero.agent;

import com.alvero.Platform;
import com.alvero.process.Bitness;
import com.alvero.settings.AgentSettings;
import com.alvero.protocol.Quoting;
import com.alvero.util.Assertions;
import com.alvero.util.Strings;

/**
 * Builds a <code>-agentpath:&hellip;=&hellip;</code> argument.
 */
public final class AgentCommandLine {
    /**
     * QUOTE_SPACES_ON_UNIX escapes spaces in the agent path only when not on Windows, and
     * QUOTE_NOTHING leaves the path as is; neither style changes the option part after '='.
     */
    public static enum QuoteStyle {
        QUOTE_SPACES_ON_UNIX, QUOTE_NOTHING
    }

    private final AgentOptions options;
    private final String sessionName;
    /**
     * May be null, in which case buildOptionString leaves out both profiler_dir and ideport.
     */
    private final String profilerDir;
    private final String agentPath;
    private final int ideport;

    private AgentCommandLine(final AgentOptions options, final String sessionName, final String profilerDir,
                             final String agentPath, final int ideport) {
        if (options == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (sessionName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (agentPath == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        this.options = options;
        this.sessionName = sessionName;
        this.profilerDir = profilerDir;
        this.agentPath = agentPath;
        this.ideport = ideport;
    }

    private String toJvmArgument(final QuoteStyle style) {
        if (style == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String agentPath1 = agentPath;
        // On Windows, or with QUOTE_NOTHING, the path passes through unchanged, so a path
        // containing spaces stays unescaped.
        if (style == QuoteStyle.QUOTE_SPACES_ON_UNIX && !Platform.isWindows) {
            agentPath1 = Strings.replace(agentPath1, " ", "\\ ");
        }
        return "-agentpath:" + agentPath1 + "=" + buildOptionString();
    }

    /**
     * The separator goes before every entry except the first, so entries are joined without a
     * leading comma.
     */
    private static void appendOption(final StringBuilder b, final String optionString) {
        if (b.length() != 0) {
            b.append(',');
        }
        b.append(optionString);
    }

    /**
     * With default AgentOptions (startupTime 4, launchUi true) and a non-null profiler directory,
     * this yields sampling,sessionname=…,profiler_dir=…,ideport=N,onexit=snapshot. Bit 2 is clear,
     * so there are no allocation entries; bit 4 is set and bit 8 is clear, so sampling is chosen.
     */
    private String buildOptionString() {
        final StringBuilder b = new StringBuilder(128);
        // allocation recording
        if (options.hasOption(2L)) {
            if (options.allocationOptions.recordEachEnabled) {
                appendOption(b, "alloceach=" + options.allocationOptions.level);
            }
            if (options.allocationOptions.sizeLimitEnabled) {
                appendOption(b, "allocsizelimit=" + options.allocationOptions.limit);
            }
            if (options.allocationOptions.sampled) {
                appendOption(b, "allocsampled");
            }
        }
        // CPU profiling: tracing if bit 8 is set, sampling otherwise
        if (options.hasOption(4L)) {
            if (options.hasOption(8L)) {
                appendOption(b, "tracing");
            } else {
                appendOption(b, "sampling");
            }
        }
        // monitor profiling
        if (options.hasOption(128L)) {
            appendOption(b, "monitors");
        }
        // The session name is always added, so at least one entry precedes the additional options.
        appendOption(b, "sessionname=" + Quoting.encodeQuoted(sessionName));
        if (options.launchUi && profilerDir != null) {
            appendOption(b, "profiler_dir=" + Quoting.encodeQuoted(profilerDir));
            appendOption(b, "ideport=" + ideport);
        }
        // The additional options are already a comma-separated list and are appended as a single
        // entry.
        if (!options.getAdditionalOptions().isEmpty()) {
            appendOption(b, options.getAdditionalOptions());
        }
        return b.toString();
    }

    /**
     * Builds complete AlveRo agent argument string, including affixes
     * {@code -agentpath:} and {@code =}.
     * 
     * @return complete AlveRo agent argument string
     */
    public static String buildAgentArgument(final AgentOptions options, final String sessionName,
                                            final QuoteStyle quoteStyle) {
        if (options == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (sessionName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (quoteStyle == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        final AgentSettings c = AgentSettings.load();
        if (c == null) {
            Assertions.fail();
        }
        // The path is chosen by whether the options request 64-bit; both UNKNOWN and _32 pass
        // false to pathFor.
        final AgentCommandLine cli = new AgentCommandLine(options, sessionName,
                c.profilerDir, c.pathFor(options.bitness == Bitness._64), IdeConnection.getIdePort());
        final String s = cli.toJvmArgument(quoteStyle);
        if (s != null) {
            return s;
        }
        throw new IllegalStateException("Method must not return null");
    }
}
