package com.alvero;

import com.alvero.files.FileUtils;
import com.alvero.platform2.AgentLocator;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Argument checks of the loader and the -attach mode, through Attach.main in a child JVM (they end it with System.exit). */
class AttachArgumentsTest {
    static final class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Attach.main in a child JVM on the test classpath, with the install layout and the jvmstat export it needs. */
    static Process startAttach(String... args) throws IOException {
        // The export lets classpath code reach sun.jvmstat.monitor. The installation dir property
        // is passed on, and is empty when it is unset here.
        List<String> command = new ArrayList<>(Arrays.asList(
            FileUtils.javaExecutablePath(false), "--add-exports", "jdk.internal.jvmstat/sun.jvmstat.monitor=ALL-UNNAMED",
            "-D" + AgentLocator.INSTALLATION_DIR_PROPERTY + "=" + System.getProperty(AgentLocator.INSTALLATION_DIR_PROPERTY, ""),
            "-cp", System.getProperty("java.class.path"), Attach.class.getName()));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so one stream holds all the output and only one pipe has
        // to be drained.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Reads the rest of the output, waits for the exit, and ends the process whatever happens. */
    static Run finish(Process process) throws Exception {
        try {
            // Reading to end of stream first drains the pipe, so the child can't block on a full
            // buffer before it exits.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The test fails rather than hangs if the child runs past 60 seconds.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            return new Run(process.exitValue(), output);
        } finally {
            // Runs even after a failed assertion, so a hung child never outlives the test.
            process.destroyForcibly();
        }
    }

    static Run runAttach(String... args) throws Exception {
        return finish(startAttach(args));
    }

    @Test
    void loaderRejectsWrongArgumentCountAndNonNumericPid() throws Exception {
        Run one = runAttach("123");
        // The loader mode reports argument errors with exit code 33.
        assertEquals(33, one.exitCode);
        assertTrue(one.output.contains("Use: PID path_to_agent [startup_options]"), one.output);

        // Two arguments, so only the PID check can fail.
        Run notNumber = runAttach("abc", "/no/such/lib.so");
        assertEquals(33, notNumber.exitCode);
        assertTrue(notNumber.output.contains("PID is not a number: abc"), notNumber.output);
    }

    @Test
    void attachModeRejectsMoreThanTwoArgumentsAndNonNumericPid() throws Exception {
        Run run = runAttach("-attach", "a", "b", "c", "d");
        // The -attach mode reports argument errors with exit code 1, not the loader's 33.
        assertEquals(1, run.exitCode);
        assertTrue(run.output.startsWith("Invalid command line"), run.output);

        Run notNumber = runAttach("-attach", "abc");
        assertEquals(1, notNumber.exitCode);
        // trim drops the trailing newline, so the message must be the whole output.
        assertEquals("PID should be a number", notNumber.output.trim());
    }
}
