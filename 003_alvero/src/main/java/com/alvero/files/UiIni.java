/*
 * Makes sure a ui.ini file exists in the settings directory, then loads it through
 * FlagReader.loadPropertiesFile. When the file is missing, ensureIniFile writes a commented
 * default first. An existing file is never overwritten, so a user's edits survive. The static flag
 * makes later calls return at once.
 */
package com.alvero.files;

import java.io.File;
import java.io.IOException;

import com.alvero.ProfilerConfig;

import org.jetbrains.annotations.NotNull;

public final class UiIni {
    @NotNull
    public static final File uiIniFile = new File(ProfilerConfig.settingsDir, "ui.ini");
    /**
     * Set only after loading completes, so if loadPropertiesFile throws, the next call tries
     * again.
     */
    private static boolean initialized;

    public static void ensureIniFile() {
        if (initialized) return;

        File ini = uiIniFile;
        if (!ini.exists()) {
            // The settings directory is created first because the write below needs it to exist.
            FileUtils.ensureDirectory(ProfilerConfig.settingsDir);
            StringBuilder content = new StringBuilder(1024);
            // Only Windows gets the rendering block; other systems get a file that starts with the
            // diagnostics section.
            if (ProfilerConfig.isWindows) {
                content.append("# Uncomment if the profiler window is empty or corrupt:\n#-Dsun.java2d.xrender=false\n#-Dsun.java2d.opengl=false\n");
                content.append("\n");
            }
            content.append("# Enable self-diagnostics.\n-XX:+HeapDumpOnOutOfMemoryError\n");
            content.append("\n");
            content.append("# By default, the UI heap size is 8 GB.\n");
            content.append("# Uncomment and edit the following line to change the size:\n");
            content.append("#-Xmx8G\n");
            content.append("\n");
            content.append("# Uncomment if you get the error \"Cannot open snapshot: dominator computing failed\":\n");
            content.append("#-Dyk.dom=low_mem\n");
            content.append("\n");
            content.append("# Uncomment and edit to use alternate directory for temporary files created while opening snapshots:\n");
            content.append("#-Dyk.tmp.dir=put_your_directory_here\n");
            content.append("\n");
            content.append("# HiDPI mode is enabled by default. Uncomment the line below to disable HiDPI scaling.\n");
            content.append("#-Dsun.java2d.uiScale.enabled=false\n");
            content.append("\n");
            content.append("# UI calculates best scale factor, but it is possible to define a custom one.\n");
            content.append("# You can specify scale as a floating point value, or as a percents. 125% corresponds to 1.25.\n");
            content.append("# Note, that only integer scales are supported at the moment: if a floating value is specified,\n");
            content.append("# it will be truncated to an integer, e.g. 2.75 -> 2.\n");
            content.append("#-Dsun.java2d.uiScale=1\n\n");
            content.append("# Enable verbose logging.\n");
            content.append("#-Dyk.verbose=true\n");
            // A write failure is swallowed and loading is still attempted, so the caller gets no
            // error from this step.
            try {
                FileUtils.writeTextCrlf(ini, content.toString());
            } catch (IOException ex) {
                // ignore
            }
        }

        FlagReader.loadPropertiesFile(ini);
        initialized = true;
    }
}
