package com.alvero.launch;

import com.alvero.annotations.NotNull;
import com.alvero.SystemInfo;
import com.alvero.common.StartupOptions;
import com.alvero.config.AgentConfig;
import com.alvero.util.TextUtil;
import com.alvero.util.CpuArch;
import com.alvero.util.EscapeUtil;

import java.util.Objects;

public final class AgentCommand {
    private final @NotNull LaunchSettings settings;
    private final @NotNull AgentConfig config;
    private final int idePort;
    private final @NotNull String appName;
    private final @NotNull String agentPath;
    private final @NotNull String profilerDir;
    private final @NotNull String ideProjectName;

    /**
     * QUOTE_SPACES_ON_UNIX escapes spaces in the agent path with a backslash on non-Windows
     * systems only; QUOTE_NOTHING leaves the path unchanged.
     */
    public enum QuoteStyle {QUOTE_SPACES_ON_UNIX, QUOTE_NOTHING}

    private AgentCommand(
            final @NotNull LaunchSettings settings, final @NotNull String ideProjectName,
            final @NotNull String appName, final @NotNull AgentConfig config, final int idePort
    ) {
        // An unknown arch falls back to the CPU of the running process; throws when the config has
        // no agent path for the resolved arch.
        CpuArch jvmArch = settings.jvmArch;
        if (jvmArch.isUnknown()) {
            jvmArch = CpuArch.current();
        }
        final String agentPath = config.getAgentPaths().get(jvmArch);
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
        // Throws NullPointerException when the agent settings file is missing or incomplete.
        this(settings, ideProjectName, appName, Objects.requireNonNull(AgentConfig.load()), idePort);
    }

    public @NotNull AgentConfig getConfig() {
        return config;
    }

    public @NotNull String toAgentPath(final @NotNull QuoteStyle quoteStyle) {
        String path = agentPath;
        if (quoteStyle == QuoteStyle.QUOTE_SPACES_ON_UNIX && !SystemInfo.isWindows) {
            path = TextUtil.replace(path, " ", "\\ ");
        }
        // Example: "-agentpath:/opt/p/lib.so=sampling,app_name=App".
        return "-agentpath:" + path + "=" + buildOptions();
    }

    /**
     * At most one profiling mode is added, with priority tracing, then sampling and its async
     * variants, then call counting; text values are escaped before being joined with commas.
     */
    public @NotNull String buildOptions() {
        final StringBuilder builder = new StringBuilder(128);
        final long options = settings.startupOptions;
        if (StartupOptions.isTracing(options)) {
            TextUtil.appendCommaSeparated(builder, (CharSequence) "tracing");
        } else if (StartupOptions.isSampling(options)) {
            if (StartupOptions.isAsyncCpuSampling(options)) {
                TextUtil.appendCommaSeparated(builder, (CharSequence) "async_sampling_cpu");
            } else if (StartupOptions.isAsyncPeriodicSampling(options)) {
                TextUtil.appendCommaSeparated(builder, (CharSequence) "async_sampling_periodic");
            } else {
                TextUtil.appendCommaSeparated(builder, (CharSequence) "sampling");
            }
        } else if (StartupOptions.isCallCounting(options)) {
            TextUtil.appendCommaSeparated(builder, (CharSequence) "call_counting");
        }
        if (!ideProjectName.isEmpty()) {
            TextUtil.appendCommaSeparated(builder, (CharSequence) ("_ide_project_name=" + EscapeUtil.escape(ideProjectName)));
        }
        if (!appName.isEmpty()) {
            TextUtil.appendCommaSeparated(builder, (CharSequence) ("app_name=" + EscapeUtil.escape(appName)));
        }
        // profiler_dir and ide_port are passed only together, and only when auto-launch is on and
        // a profiler dir is known.
        if (settings.autoLaunchUi && !profilerDir.isEmpty()) {
            TextUtil.appendCommaSeparated(builder, (CharSequence) ("profiler_dir=" + EscapeUtil.escape(profilerDir)));
            TextUtil.appendCommaSeparated(builder, (CharSequence) ("ide_port=" + idePort));
        }
        TextUtil.appendCommaSeparated(builder, (CharSequence) settings.getOtherOptions());
        return builder.toString();
    }
}
