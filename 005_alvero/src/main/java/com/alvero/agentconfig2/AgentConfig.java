/*
 * Turns profiler settings plus project and application names into the -agentpath: JVM option. The
 * constructor picks the agent library path for the target CPU architecture once and fails early
 * when none exists. toCommandLine then may escape spaces in that path and appends the option
 * string from buildOptions. One loaded resolver from the com.alvero.agentconfig package supplies
 * both the per-architecture paths and the profiler directory. The settings object is kept by
 * reference, so buildOptions reads its mode fields each time it runs, while the agent path stays
 * fixed at construction.
 */
package com.alvero.agentconfig2;

import com.alvero.ProfilerConfig;
import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.util.Architecture;
import com.alvero.util.Quoter;
import com.alvero.files.StringUtils;

/**
 * Builds the -agentpath: command-line option for the profiler agent.
 */
public final class AgentConfig {

    /**
     * Strategy for quoting spaces in agent paths.
     */
    public enum QuoteStyle {
        /**
         * Quote spaces on Unix.
         */
        QUOTE_SPACES_ON_UNIX,
        /**
         * Do not quote spaces.
         */
        QUOTE_NOTHING
    }

    @NotNull
    private final String projectName;
    @NotNull
    private final String appName;
    @NotNull
    private final String profilerDir;
    private final int idePort;
    @NotNull
    private final ProfilerSettings settings;
    @NotNull
    private final String agentPath;
    @NotNull
    private final com.alvero.agentconfig.AgentConfig agentResolver;

    /**
     * Architecture precedence: a known settings.forceArch wins, otherwise Architecture.current()
     * is used. A missing entry in the resolver's path map raises a RuntimeException, so no
     * instance ever holds a null agent path.
     */
    private AgentConfig(@NotNull final ProfilerSettings settings,
                        @NotNull final String projectName,
                        @NotNull final String appName,
                        @NotNull final com.alvero.agentconfig.AgentConfig agentResolver,
                        final int idePort) {
        Architecture arch = settings.forceArch;
        if (arch.isUnknown()) {
            arch = Architecture.current();
        }

        final String agentPath = agentResolver.getAgentPaths().get(arch);
        if (agentPath == null) {
            throw new RuntimeException("Unsupported CPU architecture: " + arch);
        }
        this.agentPath = agentPath;

        this.settings = settings;
        this.projectName = projectName;
        this.appName = appName;
        this.agentResolver = agentResolver;
        this.profilerDir = this.agentResolver.profilerDir;
        this.idePort = idePort;
    }

    public AgentConfig(@NotNull ProfilerSettings settings, @NotNull String projectName, @NotNull String appName, int idePort) {
        // Public entry point: loads the resolver through
        // com.alvero.agentconfig.AgentConfig.load(), passes it through Assertions.requireNonNull,
        // and hands it to the private constructor, which does the architecture lookup.
        this(settings, projectName, appName, Assertions.requireNonNull(com.alvero.agentconfig.AgentConfig.load()), idePort);
    }

    @NotNull
    public com.alvero.agentconfig.AgentConfig getAgentResolver() {
        return agentResolver;
    }

    @NotNull
    public String toCommandLine(@NotNull QuoteStyle quoteStyle) {
        String s = agentPath;
        // Backslash-escapes spaces only on a non-Windows host; QUOTE_NOTHING leaves the path
        // untouched.
        if (quoteStyle == QuoteStyle.QUOTE_SPACES_ON_UNIX && !ProfilerConfig.isWindows) {
            s = StringUtils.replace(s, " ", "\\ "); // quote spaces on Unix
        }
        // Result has the shape -agentpath:<path>=<options>. For example, a path of /opt/a
        // b/agent.so on a non-Windows host with QUOTE_SPACES_ON_UNIX becomes /opt/a\ b/agent.so
        // before the = and the buildOptions output.
        return "-agentpath:" + s + "=" + buildOptions();
    }

    @NotNull
    public String buildOptions() {
        // Option order is fixed: the eight per-feature settings (cpu through time) come first,
        // then project name, app name and UI launch details, and the free-form advanced options
        // come last.
        final StringBuilder sb = new StringBuilder(128);

        StringUtils.appendWithComma(sb, settings.cpu.option);
        StringUtils.appendWithComma(sb, settings.allocation.option);
        StringUtils.appendWithComma(sb, settings.exceptions.option);
        StringUtils.appendWithComma(sb, settings.jfr.option);
        StringUtils.appendWithComma(sb, settings.monitor.argument);
        StringUtils.appendWithComma(sb, settings.telemetry.agentFlag);
        StringUtils.appendWithComma(sb, settings.thread.agentFlag);
        StringUtils.appendWithComma(sb, settings.time.agentFlag);

        // An empty project or app name is left out entirely rather than written with an empty
        // value.
        if (!projectName.isEmpty()) {
            StringUtils.appendWithComma(sb, "_ide_project_name=" + Quoter.quote(projectName));
        }

        if (!appName.isEmpty()) {
            StringUtils.appendWithComma(sb, "app_name=" + Quoter.quote(appName));
        }

        // profiler_dir and ide_port are only added as a pair, and only when the UI is to be
        // launched and a profiler directory is known. With launchUi false, idePort never reaches
        // the agent.
        if (settings.launchUi && !profilerDir.isEmpty()) {
            StringUtils.appendWithComma(sb, "profiler_dir=" + Quoter.quote(profilerDir));
            StringUtils.appendWithComma(sb, "ide_port=" + idePort);
        }

        StringUtils.appendWithComma(sb, settings.getAdvancedOptions());
        return sb.toString();
    }
}
