/*
 * Hooks Maven's execution-listener callbacks and turns each start and finish pair into matching
 * start and end events on the shared EventWriter singleton. Each nested probe is matched by a
 * wildcard pattern on classes under org.apache.maven whose name contains Execution, and its
 * onEnter runs on entry to that callback. Every probe first checks the receiver with
 * isExecutionEventLogger, then reads the ExecutionEvent reflectively through Util, because all
 * parameters are typed Object. Start probes append fields named by MavenConstants and flush; end
 * probes close the event of the same kind, passing along any failure.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.Param;
import com.alvero.probes.This;
import com.alvero.util.Util;

import java.util.List;

import static com.alvero.probes.youmonitor.MavenConstants.*;

public class Maven {

    /**
     * The patterns match any class under org.apache.maven with Execution in its name, so several
     * listener classes could fire for one callback; only a receiver whose runtime class name ends
     * with ExecutionEventLogger is recorded, which keeps one event per callback. The logger must
     * be non-null because getClass() is called on it.
     */
    private static boolean isExecutionEventLogger(@NotNull Object logger) {
        return logger.getClass().getName().endsWith("ExecutionEventLogger");
    }

    @MethodPattern("org.apache.maven.*Execution*:sessionStarted(org.apache.maven.execution.ExecutionEvent)")
    public final static class ExecutionListener_sessionStarted_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            if (!isExecutionEventLogger(logger)) return;
            Object session = Util.callInstanceMethod(event, "getSession");
            Object request = Util.callInstanceMethod(session, "getRequest");
            // Without a request nothing is written, and sessionEnded applies the same request
            // check, so no unmatched end event follows.
            if (request == null) return;
            Object o = Util.callInstanceMethod(request, "getGoals");
            String goals;
            // Goals are joined with comma and space, for example [clean, install] becomes "clean,
            // install"; a non-list or empty value gives the empty string. Each element is cast to
            // String, so a non-String element throws ClassCastException.
            if (o instanceof List && !((List) o).isEmpty()) {
                StringBuilder b = new StringBuilder();
                for (Object g : (List<?>) o) {
                    if (b.length() > 0) b.append(", ");
                    b.append((String) g);
                }
                goals = b.toString();
            } else {
                goals = "";
            }
            EventWriter eb = EventWriter.getInstance();
            // Opens the session event; its end is written by the sessionEnded probe under the same
            // EVENT_MAVEN_SESSION key.
            eb.startEvent(EVENT_MAVEN_SESSION)
                    .append(BUILD_GOALS, goals)
                    .append(BUILD_BASE_DIRECTORY, Util.getStringViaInstanceMethod(request, "getBaseDirectory"))
                    .append(BUILD_POM_FILE_PATH, Util.getAbsolutePathOrEmpty(Util.callInstanceMethod(request, "getPom")))
                    .flush();
        }
    }

    @MethodPattern("org.apache.maven.*Execution*:sessionEnded(org.apache.maven.execution.ExecutionEvent)")
    public final static class ExecutionListener_sessionEnded_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object executionEvent) {
            if (!isExecutionEventLogger(logger)) return;
            Object session = Util.callInstanceMethod(executionEvent, "getSession");
            Object request = Util.callInstanceMethod(session, "getRequest");
            if (request == null) return;
            Object result = Util.callInstanceMethod(session, "getResult");
            // The Boolean may be null; Boolean.TRUE.equals treats null as success, where unboxing
            // would throw.
            Boolean hasExceptions = (Boolean) Util.callInstanceMethod(result, "hasExceptions");
            // The session event is ended on success as well; only when the result reports
            // exceptions is it marked with the fixed message Build failed and no throwable.
            EventWriterBase.Event event = EventWriter.getInstance().endEvent(EVENT_MAVEN_SESSION);
            if (Boolean.TRUE.equals(hasExceptions)) {
                event.setError("Build failed", null);
            }
            event.flush();
        }
    }

    @MethodPattern("org.apache.maven.*Execution*:projectStarted(org.apache.maven.execution.ExecutionEvent)")
    public final static class ExecutionListener_projectStarted_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            if (!isExecutionEventLogger(logger)) return;
            // Unlike the session probes, there is no null check here before the project's name,
            // file, group, artifact id and version are read and written.
            Object project = Util.callInstanceMethod(event, "getProject");
            EventWriter eb = EventWriter.getInstance();
            eb.startEvent(EVENT_MAVEN_PROJECT)
                    .append(PROJECT_NAME, Util.getStringViaInstanceMethod(project, "getName"))
                    .append(PROJECT_PATH, Util.getAbsolutePathOrEmpty(Util.callInstanceMethod(project, "getFile")))
                    .append(PROJECT_GROUP, Util.getStringViaInstanceMethod(project, "getGroupId"))
                    .append(PROJECT_ARTIFACT, Util.getStringViaInstanceMethod(project, "getArtifactId"))
                    .append(PROJECT_VERSION, Util.getStringViaInstanceMethod(project, "getVersion"))
                    .flush();
        }
    }

    @MethodPattern({
            "org.apache.maven.*Execution*:projectSucceeded(org.apache.maven.execution.ExecutionEvent)",
            "org.apache.maven.*Execution*:projectFailed(org.apache.maven.execution.ExecutionEvent)"
    })
    public final static class ExecutionListener_projectEnded_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            // One probe serves both projectSucceeded and projectFailed; the outcome is carried
            // only by the exception read from the event and handed to endEvent.
            if (!isExecutionEventLogger(logger)) return;
            Throwable exception = (Throwable) Util.callInstanceMethod(event, "getException");
            EventWriter eb = EventWriter.getInstance();
            eb.endEvent(EVENT_MAVEN_PROJECT, exception).flush();
        }
    }

    @MethodPattern("org.apache.maven.*Execution*:mojoStarted(org.apache.maven.execution.ExecutionEvent)")
    public final static class ExecutionListener_mojoStarted_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            if (!isExecutionEventLogger(logger)) return;
            Object mojoExecution = Util.callInstanceMethod(event, "getMojoExecution");
            Object mojoDescriptor = Util.callInstanceMethod(mojoExecution, "getMojoDescriptor");
            Object plugin = Util.callInstanceMethod(mojoDescriptor, "getPluginDescriptor");
            // A mojo without a plugin descriptor gets no start event; mojoEnded applies the same
            // check, so start and end writes stay paired.
            if (plugin == null) return;
            EventWriter eb = EventWriter.getInstance();
            // Records execution id, full goal name, plugin id and lifecycle phase; the end probe
            // adds no fields, only the exception.
            eb.startEvent(EVENT_MAVEN_MOJO)
                    .append(MOJO_EXECUTION_ID, Util.getStringViaInstanceMethod(mojoExecution, "getExecutionId"))
                    .append(MOJO_GOAL, Util.getStringViaInstanceMethod(mojoDescriptor, "getFullGoalName"))
                    .append(MOJO_PLUGIN, Util.getStringViaInstanceMethod(plugin, "getId"))
                    .append(MOJO_PHASE, Util.getStringViaInstanceMethod(mojoExecution, "getLifecyclePhase"))
                    .flush();
        }
    }

    @MethodPattern({
            "org.apache.maven.*Execution*:mojoSucceeded(org.apache.maven.execution.ExecutionEvent)",
            "org.apache.maven.*Execution*:mojoFailed(org.apache.maven.execution.ExecutionEvent)"
    })
    public final static class ExecutionListener_mojoEnded_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            if (!isExecutionEventLogger(logger)) return;
            Object mojoExecution = Util.callInstanceMethod(event, "getMojoExecution");
            Object mojoDescriptor = Util.callInstanceMethod(mojoExecution, "getMojoDescriptor");
            Object plugin = Util.callInstanceMethod(mojoDescriptor, "getPluginDescriptor");
            // Same null-plugin guard as mojoStarted, so an end is written only for mojos whose
            // start could have been written.
            if (plugin == null) return;
            Throwable exception = (Throwable) Util.callInstanceMethod(event, "getException");
            EventWriter eb = EventWriter.getInstance();
            eb.endEvent(EVENT_MAVEN_MOJO, exception).flush();
        }
    }

    @MethodPattern("org.apache.maven.*Execution*:forkStarted(org.apache.maven.execution.ExecutionEvent)")
    public final static class ExecutionListener_forkStarted_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            if (!isExecutionEventLogger(logger)) return;
            Object mojoExecution = Util.callInstanceMethod(event, "getMojoExecution");
            // Forks without a mojo execution are skipped here and in forkEnded alike, keeping the
            // fork events paired.
            if (mojoExecution == null) return;
            Object mojoDescriptor = Util.callInstanceMethod(mojoExecution, "getMojoDescriptor");
            EventWriter eb = EventWriter.getInstance();
            // Mixes fields of the mojo execution with the descriptor's execute phase, lifecycle
            // and goal.
            eb.startEvent(EVENT_MAVEN_FORK)
                    .append(MOJO_ARTIFACT, Util.getStringViaInstanceMethod(mojoExecution, "getArtifactId"))
                    .append(MOJO_EXECUTION_ID, Util.getStringViaInstanceMethod(mojoExecution, "getExecutionId"))
                    .append(MOJO_GOAL, Util.getStringViaInstanceMethod(mojoExecution, "getGoal"))
                    .append(MOJO_VERSION, Util.getStringViaInstanceMethod(mojoExecution, "getVersion"))
                    .append(MOJO_PHASE, Util.getStringViaInstanceMethod(mojoDescriptor, "getExecutePhase"))
                    .append(MOJO_LIFECYCLE, Util.getStringViaInstanceMethod(mojoDescriptor, "getExecuteLifecycle"))
                    .append(MOJO_EXE_GOAL, Util.getStringViaInstanceMethod(mojoDescriptor, "getExecuteGoal"))
                    .flush();
        }
    }

    @MethodPattern({
            "org.apache.maven.*Execution*:forkSucceeded(org.apache.maven.execution.ExecutionEvent)",
            "org.apache.maven.*Execution*:forkFailed(org.apache.maven.execution.ExecutionEvent)"
    })
    public final static class ExecutionListener_forkEnded_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            if (!isExecutionEventLogger(logger)) return;
            Object mojoExecution = Util.callInstanceMethod(event, "getMojoExecution");
            if (mojoExecution == null) return;
            Throwable exception = (Throwable) Util.callInstanceMethod(event, "getException");
            EventWriter eb = EventWriter.getInstance();
            eb.endEvent(EVENT_MAVEN_FORK, exception).flush();
        }
    }

    @MethodPattern("org.apache.maven.*Execution*:forkedProjectStarted(org.apache.maven.execution.ExecutionEvent)")
    public final static class ExecutionListener_forkedProjectStarted_Probe {
        /**
         * The start event carries no fields, so the ExecutionEvent is not bound; only the receiver
         * is needed for the logger check.
         */
        public static void onEnter(@This Object logger) {
            if (!isExecutionEventLogger(logger)) return;
            EventWriter eb = EventWriter.getInstance();
            eb.startEvent(EVENT_MAVEN_FORKED_PROJECT).flush();
        }
    }

    @MethodPattern({
            "org.apache.maven.*Execution*:forkedProjectSucceeded(org.apache.maven.execution.ExecutionEvent)",
            "org.apache.maven.*Execution*:forkedProjectFailed(org.apache.maven.execution.ExecutionEvent)"
    })
    public final static class ExecutionListener_forkedProjectEnded_Probe {
        public static void onEnter(@This Object logger, @Param(1) Object event) {
            if (!isExecutionEventLogger(logger)) return;
            // Serves both the succeeded and failed callbacks; endEvent receives whatever exception
            // the event reports.
            Throwable exception = (Throwable) Util.callInstanceMethod(event, "getException");
            EventWriter eb = EventWriter.getInstance();
            eb.endEvent(EVENT_MAVEN_FORKED_PROJECT, exception).flush();
        }
    }
}
