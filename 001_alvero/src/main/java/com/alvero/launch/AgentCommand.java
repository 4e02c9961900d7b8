/*
 * Builds the -agentpath JVM argument that loads the profiler agent into a launched application.
 * The constructor picks the agent library for the target architecture from an AgentConfig.
 * buildOptions turns the launch settings into the option text after the equals sign, and
 * toAgentPath joins that text to the library path, escaping spaces in the path when asked.
 */
package com.alvero.launch;

import com.alvero.annotations.NotNull;
import com.alvero.Constants;
import com.alvero.ide.LaunchSettings;
import com.alvero.protocol.ProfilingFlags;
import com.alvero.config.AgentConfig;
import com.alvero.files.StringUtils;
import com.alvero.util.CpuArch;
import com.alvero.files.HexQuoting;

import java.util.Objects;

public final class AgentCommand {
    private final @NotNull LaunchSettings settings;
    private final @NotNull AgentConfig config;
    private final int idePort;
    private final @NotNull String appName;
    private final @NotNull String agentPath;
    private final @NotNull String profilerDir;
    private final @NotNull String ideProjectName;

    public enum QuoteStyle {QUOTE_SPACES_ON_UNIX, QUOTE_NOTHING}

    private AgentCommand(
            final @NotNull LaunchSettings settings, final @NotNull String ideProjectName,
            final @NotNull String appName, final @NotNull AgentConfig config, final int idePort
    ) {
        // A forced architecture from the settings is used when it is known; otherwise the current
        // machine's architecture is used.
        CpuArch jvmArch = settings.forcedArchitecture;
        if (jvmArch.isUnknown()) {
            jvmArch = CpuArch.current();
        }
        final String agentPath = config.getAgentPaths().get(jvmArch);
        // Construction fails when the settings file lists no agent library for that architecture.
        if (agentPath == null) {
            throw new RuntimeException("Unsupported CPU architecture: " + jvmArch);
        }
        this.agentPath = agentPath;
        this.settings = settings;
        this.ideProjectName = ideProjectName;
        this.appName = appName;
        this.config = config;
        profilerDir = this.config.profilerDir;
        this.idePort = idePort;
    }

    public AgentCommand(
            final @NotNull LaunchSettings settings, final @NotNull String ideProjectName,
            final @NotNull String appName, final int idePort
    ) {
        // Reads the settings file on each construction and throws NullPointerException when load
        // returns null.
        this(settings, ideProjectName, appName, Objects.requireNonNull(AgentConfig.load()), idePort);
    }

    public @NotNull AgentConfig getConfig() {
        return config;
    }

    public @NotNull String toAgentPath(final @NotNull QuoteStyle quoteStyle) {
        String path = agentPath;
        // Only spaces are escaped, and only off Windows; for example /opt/my tools/agent.so
        // becomes /opt/my\ tools/agent.so.
        if (quoteStyle == QuoteStyle.QUOTE_SPACES_ON_UNIX && !Constants.OS_WINDOWS) {
            path = StringUtils.replace(path, " ", "\\ ");
        }
        return "-agentpath:" + path + "=" + buildOptions();
    }

    public @NotNull String buildOptions() {
        final StringBuilder builder = new StringBuilder(128);
        final long options = settings.profilingFlags;
        // At most one CPU mode is emitted. Tracing takes precedence, then the sampling-only
        // variants, then call counting; when none of them is set, no mode option is added.
        if (ProfilingFlags.isCpuTracing(options)) {
            StringUtils.appendWithComma(builder, (CharSequence) "tracing");
        } else if (ProfilingFlags.isCpuSamplingOnly(options)) {
            if (ProfilingFlags.isAsyncCpuSampling(options)) {
                StringUtils.appendWithComma(builder, (CharSequence) "async_sampling_cpu");
            } else if (ProfilingFlags.isAsyncPeriodicSampling(options)) {
                StringUtils.appendWithComma(builder, (CharSequence) "async_sampling_periodic");
            } else {
                StringUtils.appendWithComma(builder, (CharSequence) "sampling");
            }
        } else if (ProfilingFlags.isCpuCallCounting(options)) {
            StringUtils.appendWithComma(builder, (CharSequence) "call_counting");
        }
        if (!ideProjectName.isEmpty()) {
            // Names pass through HexQuoting.quote before they are embedded, and empty names are
            // left out entirely.
            StringUtils.appendWithComma(builder, (CharSequence) ("_ide_project_name=" + HexQuoting.quote(ideProjectName)));
        }
        if (!appName.isEmpty()) {
            StringUtils.appendWithComma(builder, (CharSequence) ("app_name=" + HexQuoting.quote(appName)));
        }
        // The profiler directory and the IDE port are added together, and only when the UI is to
        // be launched and a directory is configured.
        if (settings.launchUi && !profilerDir.isEmpty()) {
            StringUtils.appendWithComma(builder, (CharSequence) ("profiler_dir=" + HexQuoting.quote(profilerDir)));
            StringUtils.appendWithComma(builder, (CharSequence) ("ide_port=" + idePort));
        }
        // User-supplied additional options always come last.
        StringUtils.appendWithComma(builder, (CharSequence) settings.getAdditionalOptions());
        return builder.toString();
    }
}
