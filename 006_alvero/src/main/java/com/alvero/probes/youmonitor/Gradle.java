/*
 * Probes hooked onto Gradle methods turn a build, its tasks and the processes it starts into
 * start, end and point events on the shared EventWriter. Both run and executeTasks report a build
 * start and three exit hooks report its end, so a static nesting counter lets only the outermost
 * pair write events. On the client side the daemon launch gets a fresh event id and the session id
 * put into its environment, which a daemon uses to start its own session. ExecHandleRunner
 * construction and run are linked through a map from runner to cause id, and all this state is
 * static and shared by every probe.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.Nullable;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.OnEnterResult;
import com.alvero.probes.Param;
import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.ReturnValue;
import com.alvero.probes.This;
import com.alvero.probes.ThrownException;
import com.alvero.probes.WeakKeyMap;
import com.alvero.runtime.AgentNatives;
import com.alvero.util.Strings;
import com.alvero.util.Util;
import com.alvero.util.Value;

import java.util.Map;

import static com.alvero.probes.youmonitor.GradleConstants.BUILD_FILE;
import static com.alvero.probes.youmonitor.GradleConstants.EVENT_GRADLE_BUILD;
import static com.alvero.probes.youmonitor.GradleConstants.EVENT_GRADLE_TASK;
import static com.alvero.probes.youmonitor.GradleConstants.ROOT_DIR;
import static com.alvero.probes.youmonitor.GradleConstants.ROOT_PROJECT;
import static com.alvero.probes.youmonitor.GradleConstants.TASK_PATH;
import static com.alvero.probes.youmonitor.GradleConstants.TASK_SKIP_MESSAGE;
import static com.alvero.probes.youmonitor.GradleConstants.TASK_SKIPPED_FLAG;

public class Gradle {
  /**
   * Set when the daemon's main method is entered; lets build start open a session and makes build
   * end close it.
   */
  private static boolean ourIsDaemon = false;
  private static int ourNestedBuildCounter = 0;

  public Gradle() {}

  @MethodPattern("org.gradle.initialization.DefaultGradleLauncher:run() org.gradle.BuildResult")
  public static final class DefaultGradleLauncher_run_Probe {
    public static void onEnter() {
      onBuildStart();
    }

    public static void onExit(@This Object launcher, @ReturnValue Object buildResult, @ThrownException Throwable exception) {
      onBuildEnd(launcher, (Throwable)Util.callInstanceMethod(buildResult, "getFailure"), exception);
    }
  }

  @MethodPattern("org.gradle.initialization.DefaultGradleLauncher:finishBuild(org.gradle.BuildResult)")
  public static final class DefaultGradleLauncher_finishBuild_Probe {
    public static void onExit(@This Object launcher, @Param(1) Object buildResult, @ThrownException Throwable exception) {
      onBuildEnd(launcher, (Throwable)Util.callInstanceMethod(buildResult, "getFailure"), exception);
    }
  }

  @MethodPattern("org.gradle.initialization.DefaultGradleLauncher:finishBuild(java.lang.String, java.lang.Throwable)")
  public static final class DefaultGradleLauncher_finishBuild_2_Probe {
    public static void onExit(@This Object launcher, @Param(2) Throwable buildFailure, @ThrownException Throwable exception) {
      onBuildEnd(launcher, buildFailure, exception);
    }
  }

  @MethodPattern("org.gradle.initialization.DefaultGradleLauncher:executeTasks() org.gradle.api.internal.GradleInternal")
  public static final class DefaultGradleLauncher_executeTasks_Probe {
    public static void onEnter() {
      onBuildStart();
    }
  }

  private static void onBuildStart() {
    // Post-increment: only the call that finds the counter at zero writes a start event, e.g. run
    // enters (0 to 1, writes), then executeTasks enters (1 to 2, returns).
    if (ourNestedBuildCounter++ > 0) return;

    // In a daemon a session is started only when the launching client passed a cause id in the
    // environment.
    if (ourIsDaemon && !Strings.isNullOrEmpty(AgentNatives.getEnv("YOUMONITOR_CAUSE"))) {
      EventWriter.ensureSessionStarted();
    }

    EventWriter writer = EventWriter.getInstance();

    writer.startEvent(EVENT_GRADLE_BUILD).flush();
  }

  private static void onBuildEnd(@Nullable Object launcher, @Nullable Throwable buildFailure, @Nullable Throwable thrown) {
    // Pre-decrement mirrors onBuildStart: with the counter at 2 the first end goes to 1 and
    // returns, the second reaches 0 and writes the end event.
    if (--ourNestedBuildCounter > 0) return;

    // Project name, root directory and build file are read reflectively from the launcher's Gradle
    // root project.
    Object gradle = Util.callInstanceMethod(launcher, "getGradle");
    Object rootProject = Util.callInstanceMethod(gradle, "getRootProject");
    String projectName = Util.getStringViaInstanceMethod(rootProject, "getName");
    String root = Util.getAbsolutePathOrEmpty(Util.callInstanceMethod(rootProject, "getRootDir"));
    String buildFile = Util.getAbsolutePathOrEmpty(Util.callInstanceMethod(rootProject, "getBuildFile"));

    // A failure recorded in the build result takes precedence over an exception thrown out of the
    // hooked method.
    Throwable error = buildFailure != null ? buildFailure : thrown;

    EventWriter writer = EventWriter.getInstance();

    writer.endEvent(EVENT_GRADLE_BUILD, error)
        .append(ROOT_PROJECT, projectName)
        .append(ROOT_DIR, root)
        .append(BUILD_FILE, buildFile)
        .flush();

    if (ourIsDaemon) {
      EventWriter.endSession();
    }
  }

  /**
   * Parameter 1 is the task and parameter 2 the execution state; the start event carries the task
   * path and the end event the failure and skip details.
   */
  @MethodPattern("org.gradle.api.internal.tasks.execution.SkipOnlyIfTaskExecuter:execute(*)")
  public static final class Executor_execute_Probe {
    public static void onEnter(@Param(1) Object task) {
      EventWriter writer = EventWriter.getInstance();

      writer.startEvent(EVENT_GRADLE_TASK).append(TASK_PATH, ProbeReflectionHelper.abstractTaskGetPath(task)).flush();
    }

    public static void onExit(@Param(2) Object executionResult) {
      Throwable error = ProbeReflectionHelper.taskStateInternalGetFailure(executionResult);

      // A null from getSkipped counts as not skipped; the skip message is fetched only for skipped
      // tasks and, being null otherwise, is left out of the line.
      boolean skipped = (Boolean)Value.notNull(Util.callInstanceMethod(executionResult, "getSkipped"), Boolean.FALSE);
      String skipMessage = skipped ? ProbeReflectionHelper.taskStateInternalGetSkipMessage(executionResult) : null;

      EventWriter writer = EventWriter.getInstance();

      writer.endEvent(EVENT_GRADLE_TASK, error).append(TASK_SKIPPED_FLAG, skipped).append(TASK_SKIP_MESSAGE, skipMessage).flush();
    }
  }

  @MethodPattern("org.gradle.launcher.daemon.configuration.DaemonParameters:isEnabled()")
  public static final class DaemonParametersPatcher {
    public static boolean onReturn(@ReturnValue boolean enabled) {
      return enabled;
    }
  }

  @MethodPattern("org.gradle.launcher.daemon.client.DaemonClient:execute(*)")
  public static final class DaemonClientParametersPatcher {
    public static void onEnter(
        @Param(3) @Nullable Object daemonParameters
    ) {
      // Nothing is injected when there are no daemon parameters, no active session or no event id
      // to hand over.
      if (daemonParameters == null) return;

      String session = EventWriter.getSessionId();
      if (session == null) return;

      EventWriter writer = EventWriter.getInstance();
      String eventId = writer.nextEventId();
      if (Strings.isNullOrEmpty(eventId)) return;
      // The point event records the id the daemon receives as its cause, so the events of both
      // processes can be joined.
      writer.pointEvent("").setId(eventId).flush();

      try {
        // Any failure while reading or filling the environment map is logged to the agent's log
        // file and the launch goes on.
        Object properties = ReflectionUtil.callMethod0(daemonParameters, "getEnvVariables");
        if (properties instanceof Map) {
          Map<String, String> map = (Map<String, String>)properties;
          map.put("YOUMONITOR_CAUSE", eventId);
          map.put("YOUMONITOR_SESSION_ID", session);
        }
      } catch (Throwable e) {
        AgentNatives.errorToLogFile("can not set gradle daemon environment", e);
      }
    }
  }

  @MethodPattern("org.gradle.launcher.daemon.bootstrap.GradleDaemon:main(String[])")
  public static final class GradleDaemonMain_Probe {

    public static void onEnter() {
      ourIsDaemon = true;
    }
  }

  /**
   * Holds, per ExecHandleRunner instance, the event id written at its construction until its run
   * method takes it; both probes synchronize on the map.
   */
  private static final WeakKeyMap<Object, String> ourRunner2Cause = new WeakKeyMap<>();

  @MethodPattern("org.gradle.process.internal.ExecHandleRunner:<init>(*)")
  public static final class ExecHandleRunner_init_Probe {
    /**
     * No entry is stored when the writer has no storage and the fresh id is empty.
     */
    public static void onEnter(@This Object runner) {
      EventWriter writer = EventWriter.getInstance();
      String eventId = writer.nextEventId();
      if (Strings.isNullOrEmpty(eventId)) return;
      writer.pointEvent("").append("ExecHandleRunner", true).setId(eventId).flush();

      synchronized (ourRunner2Cause) {
        ourRunner2Cause.put(runner, eventId);
      }
    }
  }

  @MethodPattern("org.gradle.process.internal.ExecHandleRunner:run()")
  public static final class ExecHandleRunner_run_Probe {
    public static boolean onEnter(@This Object runner) {
      String cause;
      synchronized (ourRunner2Cause) {
        // remove makes each cause usable once, so a second run of the same runner writes no
        // events.
        cause = (String)ourRunner2Cause.remove(runner);
      }
      if (cause == null) return false;

      EventWriter.getInstance().startEvent("").append("ExecHandleRunner", true).setCause(cause).flush();
      return true;
    }

    /**
     * Receives onEnter's result, so an end event is written only when a matching start event was.
     */
    public static void onExit(@OnEnterResult boolean onEnterNonNullResult, @ThrownException @Nullable Throwable error) {
      if (!onEnterNonNullResult) return;
      EventWriter.getInstance().endEvent("").setError(null, error).flush();
    }
  }
}
