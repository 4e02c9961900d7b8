/*
 * Reads and writes a small key=value settings file that records, for each CPU architecture, where
 * a profiler agent library lives, along with the plugin IDE, the plugin version, the profiler
 * directory and an optional GUID. load parses settingsFile into an instance, or returns null when
 * the file is unreadable or incomplete. save writes an instance back by rewriting the whole file.
 * getSupportedArchs calls load once and keeps the architectures that have agent paths in a static
 * field, so later edits to the file are not seen by it in the same process.
 */
package com.alvero.config;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ProfilerConfig;
import com.alvero.files.StringUtils;
import com.alvero.util.Utils;
import com.alvero.util.CpuArch;
import com.alvero.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class AgentConfig {
    /**
     * This is the single file that both load and save use; its directory comes from
     * ProfilerConfig.settingsDir.
     */
    public static final @NotNull File settingsFile = new File(ProfilerConfig.settingsDir, "ide2025_3.txt");

    public static final @NotNull File[] legacySettingsFiles = {
            new File(ProfilerConfig.settingsDir, "ide2014.txt"),
            new File(ProfilerConfig.settingsDir, "ide2019_1.txt"),
            new File(ProfilerConfig.settingsDir, "ide2019_2.txt"),
            new File(ProfilerConfig.settingsDir, "ide2020_7.txt"),
            new File(ProfilerConfig.settingsDir, "ide2020_9.txt"),
            new File(ProfilerConfig.settingsDir, "ide2021_3.txt"),
            new File(ProfilerConfig.settingsDir, "ide2021_11.txt"),
            new File(ProfilerConfig.settingsDir, "ide2022_3.txt"),
            new File(ProfilerConfig.settingsDir, "ide2022_9.txt"),
            new File(ProfilerConfig.settingsDir, "ide2023_5.txt"),
            new File(ProfilerConfig.settingsDir, "ide2023_9.txt"),
            new File(ProfilerConfig.settingsDir, "ide2024_3.txt"),
            new File(ProfilerConfig.settingsDir, "ide2024_9.txt"),
    };

    private static final String AGENT_PATH_PREFIX = "agent-path.";
    private static final String PLUGIN_IDE_KEY = "plugin-ide";
    private static final String PLUGIN_VERSION_KEY = "plugin-version";
    private static final String PROFILER_DIR_KEY = "profiler-dir";

    private static final String PROFILER_GUID_KEY = "profiler-guid";

    /**
     * getSupportedArchs fills this on its first call and nothing resets it; it is null only until
     * that first call.
     */
    private static @Nullable CpuArch[] supportedArchs;

    /**
     * Keyed by architecture; load fills it in CpuArch.allKnown() order, and save writes entries in
     * the map's own iteration order.
     */
    private final @NotNull Map<CpuArch, String> agentPaths;
    public final @NotNull String pluginIde;
    public final @NotNull String pluginVersion;
    public final @NotNull String profilerDir;
    /**
     * Null when the file had no profiler-guid line; getProfilerGuid then throws.
     */
    private final @Nullable String profilerGuid;

    public AgentConfig(
            final @NotNull Map<CpuArch, String> agentPaths, final @NotNull String pluginIde,
            final @NotNull String pluginVersion, final @NotNull String profilerDir,
            final @Nullable String profilerGuid
    ) {
        this.agentPaths = agentPaths;
        this.pluginIde = pluginIde;
        this.pluginVersion = pluginVersion;
        this.profilerDir = profilerDir;
        this.profilerGuid = profilerGuid;
    }

    /**
     * Returns the stored map itself rather than a copy.
     */
    public @NotNull Map<? extends CpuArch, ? extends String> getAgentPaths() {
        return agentPaths;
    }

    /**
     * Throws NullPointerException when no GUID was loaded or passed in, so callers may ask only
     * when one is expected.
     */
    public @NotNull String getProfilerGuid() {
        return Objects.requireNonNull(profilerGuid);
    }

    public static @NotNull CpuArch[] getSupportedArchs() {
        // Any exception from load is swallowed. A null or failed load falls back to a one-element
        // array holding the running machine's architecture, which JvmArchDetector.detect then
        // treats as the only possible choice.
        if (supportedArchs == null) {
            AgentConfig config = null;
            try {
                config = load();
            } catch (final Exception ignore) {
            }
            if (config != null) {
                supportedArchs = config.agentPaths.keySet().toArray(new CpuArch[0]);
            } else {
                supportedArchs = new CpuArch[]{ CpuArch.current() };
            }
        }
        return supportedArchs;
    }

    /**
     * Splits the text on newline only, trims each line and passes every line not starting with a
     * comment marker to Utils.putKeyValue. A result needs at least one agent path and a
     * profiler-dir, otherwise null is returned; a missing plugin-ide or plugin-version becomes an
     * empty string instead. For example, a file holding only profiler-dir and plugin-version
     * yields null because agentPaths stays empty. Only IOException is caught here; other failures
     * propagate.
     */
    public static @Nullable AgentConfig load() {
        try {
            final String content = FileUtil.readUtf8(settingsFile);
            final Map<String, String> properties = new LinkedHashMap<>();
            // Trimming also removes a trailing carriage return, so files with Windows line endings
            // parse the same way.
            for (final String line : content.split("\n")) {
                final String trimmedLine = line.trim();
                if (!trimmedLine.startsWith("#")) {
                    Utils.putKeyValue(properties, trimmedLine);
                }
            }
            final Map<CpuArch, String> agentPaths = new LinkedHashMap<>();
            // Keys are looked up as "agent-path." plus the arch's string form, so agentPaths
            // follows CpuArch.allKnown() order rather than file order.
            for (final CpuArch arch : CpuArch.allKnown()) {
                final String agentPath = properties.get(AgentConfig.AGENT_PATH_PREFIX + arch);
                if (agentPath != null) {
                    agentPaths.put(arch, agentPath);
                }
            }
            final String pluginIde = properties.get(AgentConfig.PLUGIN_IDE_KEY);
            final String pluginVersion = properties.get(AgentConfig.PLUGIN_VERSION_KEY);
            final String profilerDir = properties.get(AgentConfig.PROFILER_DIR_KEY);
            final String profilerGuid = properties.get(AgentConfig.PROFILER_GUID_KEY);
            if (agentPaths.isEmpty() || profilerDir == null) {
                return null;
            }
            return new AgentConfig(agentPaths, StringUtils.nullToEmpty(pluginIde), StringUtils.nullToEmpty(pluginVersion),
                    profilerDir, profilerGuid);
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Rewrites the whole file; profiler-guid is written only when present.
     */
    public void save() throws IOException {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final Map.Entry<CpuArch, String> entry : agentPaths.entrySet()) {
            final CpuArch jvmArch = entry.getKey();
            final String agentPath = entry.getValue();
            // Entries with a null value are skipped rather than appended as the text null.
            if (agentPath != null) {
                // Written with getName() while load looks keys up with the arch's string form; both
                // must produce the same text for a saved path to load back.
                appendEntry(stringBuilder, AgentConfig.AGENT_PATH_PREFIX + jvmArch.getName(), agentPath);
            }
        }
        appendEntry(stringBuilder, AgentConfig.PLUGIN_IDE_KEY, pluginIde);
        appendEntry(stringBuilder, AgentConfig.PLUGIN_VERSION_KEY, pluginVersion);
        appendEntry(stringBuilder, AgentConfig.PROFILER_DIR_KEY, profilerDir);
        if (profilerGuid != null) {
            appendEntry(stringBuilder, AgentConfig.PROFILER_GUID_KEY, profilerGuid);
        }
        // Overwrites settingsFile even when the new content drops keys that the old file had.
        FileUtil.writeUtf8(AgentConfig.settingsFile, stringBuilder.toString());
    }

    private void appendEntry(
            final @NotNull StringBuilder stringBuilder, final @NotNull String key, final @NotNull String value
    ) {
        // Writes one key=value pair per line, the same shape that load splits on.
        stringBuilder.append(key).append('=').append(value).append('\n');
    }
}
