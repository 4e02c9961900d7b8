package com.alvero.i;

import com.alvero.util.Os;

/**
 * Platform and feature settings that AgentConfig reads at class load.
 */
public final class Settings {
    /**
     * Created eagerly at class load, so getInstance always returns this one object.
     */
    private static final Settings INSTANCE = new Settings();

    public static Settings getInstance() {
        return INSTANCE;
    }

    public boolean isWindows() {
        // The OS is asked on every call, not cached here.
        return Os.getCurrent().isWindows();
    }

    public boolean isCpuProfilingEnabled() {
        return true;
    }

    public boolean isMemoryProfilingEnabled() {
        return true;
    }
}
