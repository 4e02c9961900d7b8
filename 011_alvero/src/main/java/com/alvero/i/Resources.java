/*
 * Each constant holds one JVM system property key; get gives null for an unset property, while
 * getOrDefault puts the caller's value in its place.
 */
package com.alvero.i;

import com.alvero.preconditions.Nullable;

/**
 * System properties that AgentConfig reads at class load.
 */
public enum Resources {
    DEFAULT_HOME("user.home"),
    AGENT_DATA_DIR("java.io.tmpdir"),
    OS_NAME("os.name"),
    VM_VENDOR("java.vm.vendor");

    private final String propertyName;

    Resources(String propertyName) {
        this.propertyName = propertyName;
    }

    @Nullable
    public String get() {
        return System.getProperty(propertyName);
    }

    /**
     * The default is used only when the key is absent, not when the property is set to an empty
     * string.
     */
    public String getOrDefault(String defaultValue) {
        return System.getProperty(propertyName, defaultValue);
    }
}
