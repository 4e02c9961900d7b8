package com.alvero.plugin.netbeans;

import java.lang.reflect.Field;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.module.run.TargetExecutor;
import org.openide.execution.ExecutionEngine;
import org.openide.execution.ExecutorTask;
import org.openide.execution.NbClassPath;
import org.openide.windows.InputOutput;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The tests' ExecutionEngine (META-INF/services), which the IDE's Ant hands its runs: keeps each run
 * (for Ant, the Ant module's TargetExecutor) and runs nothing; the tasks it returns end on finish().
 */
public final class RecordingEngine extends ExecutionEngine {
    /**
     * Static and never cleared, so antRun sees the latest run of any test in the JVM.
     */
    static final List<Runnable> runs = new ArrayList<>();
    private static final List<ExecutorTask> tasks = new ArrayList<>();

    @Override
    public ExecutorTask execute(String name, Runnable run, InputOutput io) {
        // The task's runnable does nothing. The task ends only when finish() runs it, so anything
        // waiting for the run's end waits until then.
        ExecutorTask task = new ExecutorTask(() -> { }) {
            public void stop() {
            }

            public int result() {
                return 0;
            }

            public InputOutput getInputOutput() {
                return io;
            }
        };
        runs.add(run);
        tasks.add(task);
        return task;
    }

    static void finish() {
        // Running the kept tasks marks them finished, which releases whatever waits on them.
        tasks.forEach(ExecutorTask::run);
        tasks.clear();
    }

    /** What the last Ant run was handed: its pcookie (the build file), targetNames or properties. */
    static Object antRun(String field) throws ReflectiveOperationException {
        // The names read here are private fields of the Ant module's TargetExecutor, so they must
        // match that class.
        Field handed = TargetExecutor.class.getDeclaredField(field);
        handed.setAccessible(true);
        assertFalse(runs.isEmpty(), "nothing was handed to the IDE's Ant");
        // Only the last run counts; earlier runs stay in the list.
        return handed.get(runs.get(runs.size() - 1));
    }

    @Override
    protected PermissionCollection createPermissions(CodeSource source, InputOutput io) {
        return null;
    }

    @Override
    protected NbClassPath createLibraryPath() {
        return null;
    }
}
