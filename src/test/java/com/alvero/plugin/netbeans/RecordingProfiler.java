/*
 * Counts attachProfiler calls and answers every other call with a fixed value or null. This lets a
 * test tell calls that reach it through the wrapper from calls the wrapper answers itself.
 */
package com.alvero.plugin.netbeans;

import java.util.Map;

import javax.enterprise.deploy.spi.status.ProgressObject;

import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerServerSettings;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;

/**
 * The tests' Profiler in the default lookup (META-INF/services), as the IDE's own profiler would be.
 */
public final class RecordingProfiler implements Profiler {
    /**
     * The patching test expects 1 here both while the wrapper delegates and after it is disabled.
     */
    int attached;

    public void notifyStarting() {
    }

    public boolean attachProfiler(Map launchData) {
        attached++;
        return false;
    }

    public ProfilerServerSettings getSettings(String serverInstanceID) {
        return null;
    }

    public ProfilerServerSettings getSettings(String serverInstanceID, boolean forProfiling) {
        return null;
    }

    public int getState() {
        // The fixed value that the patching test reads through the wrapper while it delegates.
        return 7;
    }

    public ProgressObject shutdown() {
        return null;
    }
}
