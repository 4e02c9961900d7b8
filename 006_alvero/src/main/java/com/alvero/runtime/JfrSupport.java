/*
 * Drives a single JDK Flight Recorder recording held in ourRecording. initialize must run first:
 * it sets the availability flag, which stays at unsupported if the check throws. It also caches
 * each configuration by name and returns name, label and description triples. startJfr replaces
 * any recording, and stopJfr stops it but keeps it. resetJfr closes it and restarts with the same
 * settings if it was running, and dumpJfr writes it, or a temporary one, to a file. String results
 * carry an error, and null means done or nothing to do.
 */
package com.alvero.runtime;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

public class JfrSupport {

    @Nullable
    private static Recording ourRecording;

    @NotNull
    private static final HashMap<String, Configuration> ourConfigName2Config = new HashMap<String, Configuration>();

    /**
     * Starts true, so every JFR method refuses work until initialize has checked availability.
     */
    private static boolean ourIsJfrUnsupported = true;

    private static boolean ourDumpOnExit = false;


    @JniCall
    @NotNull
    static String[] initialize(boolean dumpOnExit) {
        ourDumpOnExit = dumpOnExit;
        try {
            ourIsJfrUnsupported = !FlightRecorder.isAvailable();
        } catch (Throwable ignore) {
        }

        final ArrayList<String> result = new ArrayList<String>();
        if (ourIsJfrUnsupported) {
            AgentNatives.warningToLogFile("JFR is not available on this JVM");
        } else {
            try {
                if (dumpOnExit) {
                    FlightRecorder.getFlightRecorder();
                }
                for (final Configuration config : Configuration.getConfigurations()) {
                    final String name = Strings.notNull(config.getName());
                    result.add(name);
                    result.add(Strings.notNull(config.getLabel()));
                    result.add(Strings.notNull(config.getDescription()));
                    ourConfigName2Config.put(name, config);
                }
            } catch (Throwable t) {
                // Clears the partial triples so the caller gets none on failure. Entries already
                // put into ourConfigName2Config stay.
                result.clear();
                AgentNatives.errorToLogFile("JFR error", t);
            }
        }
        // Each configuration gives three strings, so two configurations produce an array of six.
        // The array is empty when JFR is unavailable.
        return result.toArray(new String[0]);
    }

    @JniCall
    static synchronized boolean isJfrOn() {
        if (ourIsJfrUnsupported) {
            return false;
        }
        // Only RUNNING counts, so a stopped or closed recording reads as off.
        return ourRecording != null && ourRecording.getState() == RecordingState.RUNNING;
    }

    @JniCall
    static synchronized long getMaxSize() {
        if (ourRecording != null && isJfrOn()) {
            return ourRecording.getMaxSize();
        }
        return 0;
    }

    @JniCall
    @Nullable
    static synchronized String stopJfr() {
        if (ourIsJfrUnsupported) {
            return "JFR is not available on this JVM";
        }
        if (ourRecording == null || !isJfrOn()) {
            return null;
        }
        try {
            // ourRecording stays set after stop, so resetJfr can still close it and dumpJfr still
            // dumps from it.
            ourRecording.stop();
        } catch (Throwable t) {
            AgentNatives.errorToLogFile("Failed to stop JFR", t);
            return "Failed to stop JFR";
        }
        AgentNatives.message("JFR stopped", null);
        return null;
    }

    @JniCall
    @Nullable
    static synchronized String resetJfr() {
        if (ourIsJfrUnsupported) {
            return "JFR is not available on this JVM";
        }
        if (ourRecording == null) {
            return null;
        }

        // The state, settings and size limit are read before close, so a recording that was
        // running restarts with them.
        final boolean shouldRestart = isJfrOn();
        final Map<String, String> restartSettings = ourRecording.getSettings();
        final long maxSize = ourRecording.getMaxSize();
        try {
            ourRecording.close();
        } catch (Throwable t) {
            AgentNatives.errorToLogFile("Failed to close JFR", t);
        } finally {
            ourRecording = null;
        }

        AgentNatives.message("JFR data cleared", null);

        if (!shouldRestart) {
            return null;
        }

        try {
            ourRecording = startRecording(restartSettings, maxSize);
        } catch (Throwable t) {
            AgentNatives.errorToLogFile("Failed to start JFR", t);
            return "Failed to start JFR";
        }

        return null;
    }

    @JniCall
    @Nullable
    static synchronized String startJfr(@NotNull String configuration, long maxSize) {
        if (ourIsJfrUnsupported) {
            // Unlike stopJfr and resetJfr, startJfr also logs its failures. errorToLogFile hands
            // back the bare message to return.
            return AgentNatives.errorToLogFile("JFR is not available on this JVM");
        }

        final Configuration config = ourConfigName2Config.get(configuration);
        if (config == null) {
            return AgentNatives.errorToLogFile("JFR configuration not found: " + configuration);
        }

        try {
            // Any existing recording, running or stopped, is closed and replaced rather than
            // reused.
            if (ourRecording != null) {
                ourRecording.close();
            }
        } catch (Throwable t) {
            AgentNatives.errorToLogFile("Failed to close JFR", t);
        } finally {
            ourRecording = null;
        }

        try {
            ourRecording = startRecording(config.getSettings(), maxSize);
        } catch (Throwable t) {
            return AgentNatives.errorToLogFile("Failed to start JFR", t);
        }

        // Uses integer division by 1048576: 104857600 bytes show as 100 MB, and anything under
        // 1048576 bytes shows as 0 MB.
        final String details = "config=" + configuration + "\n" + "label=" + config.getLabel() + "\n" + "maxSize=" + maxSize / 1048576 + " MB";

        AgentNatives.message("JFR started", details);
        return null;
    }

    @NotNull
    private static Recording startRecording(@NotNull Map<String, String> settings, long maxSize) {
        final Recording result = new Recording(settings);
        final String name = "AlveRo recording";
        result.setName(name);
        // A max size of 0 leaves the recording without a size limit.
        result.setMaxSize(maxSize);
        result.start();
        return result;
    }

    @Nullable
    static synchronized String dumpJfr(@NotNull Path path) {
        if (ourIsJfrUnsupported) {
            return "JFR is not available on this JVM";
        }
        try {
            // With no recording, a temporary one is started with the cached default configuration,
            // or with empty settings if none was cached. It is then dumped and closed.
            final Recording tmp = ourRecording == null ? new Recording() : null;
            Throwable throwable = null;
            try {
                if (tmp != null) {
                    final Configuration config = ourConfigName2Config.get("default");
                    tmp.setSettings(config != null ? config.getSettings() : new HashMap<String, String>());
                    tmp.start();
                }
                (ourRecording != null ? ourRecording : tmp).dump(path);
            } catch (Throwable t) {
                throwable = t;
                // The throwable is remembered before rethrowing, so the finally block can attach a
                // close failure as suppressed instead of masking this one.
                throw t;
            } finally {
                if (tmp != null) {
                    if (throwable != null) {
                        try {
                            tmp.close();
                        } catch (Throwable t) {
                            throwable.addSuppressed(t);
                        }
                    } else {
                        // On success, a close failure propagates to the outer catch and turns the
                        // result into an error.
                        tmp.close();
                    }
                }
            }
        } catch (Throwable t) {
            AgentNatives.errorToLogFile("JFR dump has failed", t);
            return "JFR dump has failed";
        }
        return null;
    }

    public static void onShutdown() {
        final Recording recording = ourRecording;
        // Captures an exit snapshot when dumpOnExit was set or the recording is still running. The
        // field is read once into a local.
        if (ourDumpOnExit || (recording != null && recording.getState() == RecordingState.RUNNING)) {
            Core.captureSnapshotOnExit(AgentNatives.SNAPSHOT_CAUSE_ON_EXIT);
        }
    }
}
