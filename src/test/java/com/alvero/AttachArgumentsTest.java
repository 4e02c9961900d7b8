package com.alvero;

import org.junit.jupiter.api.Test;

import java.io.File;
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

    static Run runAttach(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Attach.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            return new Run(process.exitValue(), output);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void loaderRejectsWrongArgumentCountAndNonNumericPid() throws Exception {
        Run one = runAttach("123");
        assertEquals(33, one.exitCode);
        assertTrue(one.output.contains("Use: PID path_to_agent [startup_options]"), one.output);

        Run notNumber = runAttach("abc", "/no/such/lib.so");
        assertEquals(33, notNumber.exitCode);
        assertTrue(notNumber.output.contains("PID is not a number: abc"), notNumber.output);
    }

    @Test
    void attachModeRejectsMoreThanTwoArguments() throws Exception {
        Run run = runAttach("-attach", "a", "b", "c", "d");
        assertEquals(1, run.exitCode);
        assertTrue(run.output.startsWith("Invalid command line"), run.output);
    }
}
