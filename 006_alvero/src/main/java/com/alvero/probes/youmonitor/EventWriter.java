/*
 * Process-wide event writer whose storage is set up by EventWriterBase from the repository and
 * session environment variables. getInstance creates it lazily under ourLock, and the first
 * creation also starts two daemon threads: one passes the writer to Telemetry every second, and
 * the other writes a heartbeat point event every five seconds. Both threads reread ourInstance on
 * each pass, so they follow a replaced writer. The constructor writes the run event and publishes
 * the session id and cause; ensureSessionStarted drops the instance so the next getInstance builds
 * a new one, and endSession clears the environment and closes the current writer.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;
import com.alvero.util.Strings;
import com.alvero.util.Util;

import java.util.HashMap;

public class EventWriter extends EventWriterBase {
    /**
     * Guards instance creation, thread start-up and the session fields.
     */
    private static final @NotNull Object ourLock = new Object();
    private static @Nullable String ourSessionId = null;
    private static @Nullable Telemetry ourTelemetry;
    private static @Nullable EventWriter ourInstance;
    private static boolean ourHeartBeatStarted;

    /**
     * A fast unlocked read returns an existing writer; otherwise the lock is taken and the field
     * is checked again, so concurrent first calls build only one writer.
     */
    public static @NotNull EventWriter getInstance() {
        EventWriter instance = ourInstance;
        if (instance != null) return instance;
        synchronized (ourLock) {
            if (ourInstance != null) return ourInstance;
            ourInstance = new EventWriter();
            // Telemetry and its thread are created once per process; later writers built after
            // ensureSessionStarted reuse them.
            if (ourTelemetry == null) {
                ourTelemetry = new Telemetry();
                try {
                    Thread telemetryThread = new Thread(() -> {
                        while (true) {
                            Util.sleep(1000L);
                            EventWriter writer = ourInstance;
                            if (writer != null) ourTelemetry.writeTelemetryRecord(writer);
                        }
                    }, "YJPAgent-YouMonitor-Telemetry");
                    telemetryThread.setDaemon(true);
                    telemetryThread.start();
                } catch (Throwable ignore) {}
            }
            // Flag so the heartbeat thread starts only once, even when the instance is recreated.
            if (!ourHeartBeatStarted) {
                ourHeartBeatStarted = true;
                try {
                    Thread heartbeatThread = new Thread(() -> {
                        while (true) {
                            Util.sleep(5000L);
                            EventWriter writer = ourInstance;
                            if (writer != null) writer.pointEvent(EventConstants.EVENT_EMPTY).flush();
                        }
                    }, "YJPAgent-YouMonitor-Heartbeat");
                    heartbeatThread.setDaemon(true);
                    heartbeatThread.start();
                } catch (Throwable ignore) {}
            }
            return ourInstance;
        }
    }

    public EventWriter() {
        super(AgentNatives.getEnv(EventConstants.ENV_KEY_REPOSITORY), AgentNatives.getEnv(EventConstants.ENV_KEY_SESSION));
        // Without storage there is no session id and no run event, but the writer is still
        // returned and used.
        if (myStorage == null) return;
        ourSessionId = myStorage.getSessionId();
        runEvent(AgentNatives.getEnv(EventConstants.ENV_KEY_CAUSE), AgentNatives.getPid(), AgentNatives.getCommandLine(),
                Strings.notNull(AgentNatives.getHostName()), Strings.notNull(AgentNatives.getHostId()), new HashMap(), new HashMap());
        AgentNatives.setEnv(EventConstants.ENV_KEY_SESSION, ourSessionId);
        AgentNatives.setEnv(EventConstants.ENV_KEY_CAUSE, myRootCause);
        // On the first getInstance call the telemetry is not created until after this constructor
        // returns, so this runs only for writers created later.
        if (ourTelemetry != null) ourTelemetry.newLogStarted();
    }

    @Override
    protected long getUptime() {
        return AgentNatives.getUptimeMs();
    }

    public static @Nullable String getSessionId() {
        return ourSessionId;
    }

    /**
     * If no session is active, this enables the tool options and clears the cached writer; the
     * next getInstance then builds a new writer, which starts a session. The previous writer is
     * not closed here.
     */
    public static void ensureSessionStarted() {
        synchronized (ourLock) {
            if (ourSessionId != null) return;
            AgentNatives.setJavaToolOptions(true);
            ourInstance = null;
        }
    }

    /**
     * Clears all three environment variables, closes the writer and forgets the session id. It
     * logs a warning when there was no writer or no active session, but still performs every step.
     */
    public static void endSession() {
        synchronized (ourLock) {
            AgentNatives.messageToLogFile("endSession");
            AgentNatives.setJavaToolOptions(false);
            AgentNatives.setEnv(EventConstants.ENV_KEY_SESSION, "");
            AgentNatives.setEnv(EventConstants.ENV_KEY_CAUSE, "");
            AgentNatives.setEnv(EventConstants.ENV_KEY_REPOSITORY, "");
            if (ourInstance != null) ourInstance.close();
            else AgentNatives.warningToLogFile("endSession: the instance is null");
            if (ourSessionId == null) AgentNatives.warningToLogFile("endSession: was no active session");
            ourSessionId = null;
        }
    }

    /**
     * Unlike getInstance, this never creates a writer; with none present, nothing is written.
     */
    public static void onJvmExit() {
        EventWriter writer = ourInstance;
        if (writer == null) return;
        writer.pointEvent(EventConstants.EVENT_JVM_EXIT).flush();
    }
}
