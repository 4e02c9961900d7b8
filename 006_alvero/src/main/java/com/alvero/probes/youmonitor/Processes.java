/*
 * Tracks child processes started by the JVM: on creation it adds the monitoring session id, a
 * cause event id and agent-provided entries to the child's environment, then records a
 * processStart event with pid and command. Started processes go into two shared structures, a
 * Process-to-pid map and a set of pids not yet reported as exited, filled under the set's lock.
 * Exit can be reported by the waitFor probes, the UNIXProcess waitForProcessExit probe or, on
 * Windows, a listener from WindowsProcessHelper; handleProcessExit lets only the first report per
 * pid write processExit.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.Nullable;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.ObjectRowIndexMap;
import com.alvero.probes.OnEnterResult;
import com.alvero.probes.Param;
import com.alvero.probes.PidUtil;
import com.alvero.probes.ReturnValue;
import com.alvero.probes.This;
import com.alvero.probes.WindowsProcessHelper;
import com.alvero.runtime.AgentNatives;
import com.alvero.util.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public final class Processes {

    /**
     * Writes processExit at most once per pid: the pid is removed from ourUnclosedPids under its
     * lock, and only the caller whose removal succeeds writes. For example, if waitFor returns 1
     * for pid 4242 and a Windows listener later reports the same exit, the second call finds 4242
     * gone and returns. Non-positive pids are ignored.
     */
    private static void handleProcessExit(int pid, int exitCode) {
        if (pid <= 0) return;
        synchronized (ourUnclosedPids) {
            if (!ourUnclosedPids.remove(pid)) {
                return;
            }
        }
        EventWriter eb = EventWriter.getInstance();
        eb.pointEvent("processExit").append("pid", pid).append("exitCode", exitCode).flush();
    }

    @MethodPattern("java.lang.UNIXProcess:waitForProcessExit(int)")
    public final static class UnixProcess_waitForProcessExit_Probe {
        public static void onReturn(@ReturnValue int exitCode, @This Process p) {
            int pid = ourProcess2Pid.remove(p);
            handleProcessExit(pid, exitCode);
        }
    }

    @MethodPattern("java.lang.ProcessImpl:start(String[], java.util.Map, String, *)")
    public final static class ProcessImpl_start_Probe {
        /**
         * Passes the YouMonitor session and cause to the new process and prepends
         * the agent's entries to its environment variables.
         */
        public static Object onEnter(@Param(value = 2) Map<String, String> env) {
            // Without a session id the probe returns null, and onExit then does nothing: no
            // environment change and no processStart event.
            final String sessionId = EventWriter.getSessionId();
            if (Strings.isNullOrEmpty(sessionId)) {
                return null;
            }
            String[] keysAndValues = AgentNatives.getYmEnvKeysAndValues();
            final EventWriter eb = EventWriter.getInstance();
            // The event id is reserved before the process exists and reused in onExit as the
            // processStart id, so YOUMONITOR_CAUSE in the child names that event.
            final String eventId = eb.nextEventId();
            // With no environment map, the cause is written into this JVM's own environment
            // through setEnv, and the Result asks onExit to put the root cause back; the session
            // id and agent entries are not added on this path.
            if (env == null) {
                if (!eventId.isEmpty()) {
                    AgentNatives.setEnv("YOUMONITOR_CAUSE", eventId);
                }
                return new Result(eventId, true);
            }
            // Maps upper-cased keys to the keys actually present, so an agent entry PATH updates
            // an existing Path key instead of adding a second one.
            HashMap<String, String> upperCaseKey2originalKey = new HashMap<>();
            for (String key : env.keySet()) {
                upperCaseKey2originalKey.put(key.toUpperCase(Locale.ROOT), key);
            }
            try {
                env.put("YOUMONITOR_SESSION_ID", sessionId);
                if (!eventId.isEmpty()) {
                    env.put("YOUMONITOR_CAUSE", eventId);
                }
                // keysAndValues is a flat array of pairs, key at an even index and its value right
                // after; an odd length ends in ArrayIndexOutOfBoundsException, which the catch
                // below logs.
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    String key = keysAndValues[i];
                    String value = keysAndValues[i + 1];
                    String accessKey = upperCaseKey2originalKey.get(key);
                    if (accessKey == null) accessKey = key;
                    final char pathSeparator;
                    // The switch uses the agent's key, not the case-matched one; only PATH,
                    // LD_LIBRARY_PATH and JAVA_TOOL_OPTIONS are handled, each with its own
                    // separator, and any other key is logged and skipped.
                    switch (key) {
                        case "PATH":
                            pathSeparator = ';';
                            break;
                        case "LD_LIBRARY_PATH":
                            pathSeparator = ':';
                            break;
                        case "JAVA_TOOL_OPTIONS":
                            pathSeparator = ' ';
                            break;
                        default:
                            AgentNatives.warningToLogFile("getYmEnvKeysAndValues() returned unexpected key " + key);
                            continue;
                    }
                    final String originalValue = env.get(accessKey);
                    // An absent variable is set to the agent value; an existing one gets the value
                    // prepended with the separator, e.g. PATH B with value A becomes A;B. If the
                    // old value already contains A it is left as is, so repeated launches do not
                    // stack copies.
                    if (originalValue == null) {
                        env.put(accessKey, value);
                    } else if (!originalValue.contains(value)) {
                        env.put(accessKey, value + pathSeparator + originalValue);
                    }
                }
            } catch (Throwable e) {
                // Failures while editing the map are logged and swallowed, so the process still
                // starts and onExit still receives a Result.
                AgentNatives.warningToLogFile("failed to set environment for new process", e);
            }
            return new Result(eventId, false);
        }

        public static void onExit(@Param(value = 1) String[] cmd, @OnEnterResult @Nullable Object result, @ReturnValue @Nullable Process p) {
            if (result == null) return;
            // After a start that used this JVM's own environment, YOUMONITOR_CAUSE is reset to the
            // writer's root cause; an empty root cause leaves it holding the child's event id.
            if (((Result) result).shouldRestoreEnvironment) {
                final EventWriter eb = EventWriter.getInstance();
                final String cause = eb.myRootCause;
                if (!cause.isEmpty()) {
                    AgentNatives.setEnv("YOUMONITOR_CAUSE", cause);
                }
            }
            // No Process or no positive pid means nothing to track and no processStart event.
            if (p == null) return;
            final int pid = PidUtil.getPid(p);
            if (pid <= 0) return;
            synchronized (ourUnclosedPids) {
                // The map entry lets the waitFor probes find the pid from the Process; the set
                // entry arms handleProcessExit for this pid.
                ourProcess2Pid.put(p, pid);
                ourUnclosedPids.add(pid);
            }
            final EventWriter eb = EventWriter.getInstance();
            eb.pointEvent("processStart").setId(((Result) result).eventId).append("pid", pid).appendArray("cmd", cmd).flush();
            // On Windows exit is also reported through a listener, so it can be recorded without a
            // waitFor call; the pid is captured by the lambda.
            if (IS_WINDOWS) {
                WindowsProcessHelper.addListener(p, exitCode -> handleProcessExit(pid, exitCode));
            }
        }

        /**
         * Carries the reserved event id and the restore flag from onEnter to onExit.
         */
        static class Result {
            final String eventId;
            final boolean shouldRestoreEnvironment;

            Result(String eventId, boolean shouldRestoreEnvironment) {
                this.eventId = eventId;
                this.shouldRestoreEnvironment = shouldRestoreEnvironment;
            }
        }
    }

    // Unix: java.lang.UNIXProcess, Windows: java.lang.ProcessImpl
    @MethodPattern({
            "java.lang.ProcessImpl:waitFor()",
            "java.lang.UNIXProcess:waitFor()",
    })
    public final static class ProcessImpl_waitFor_Probe {
        public static void onReturn(@This Process p, @ReturnValue int exitCode) {
            // Shares handleProcessExit with the other exit hooks, so only the first report per pid
            // becomes an event.
            int pid = ourProcess2Pid.remove(p);
            handleProcessExit(pid, exitCode);
        }
    }

    /**
     * Decided once from os.name; a missing property counts as not Windows.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
    private static final ObjectRowIndexMap<Object> ourProcess2Pid = new ObjectRowIndexMap<>();
    /**
     * Pids started but not yet reported as exited; also the lock held while a new process is put
     * into both collections.
     */
    private static final HashSet<Integer> ourUnclosedPids = new HashSet<>();
}
