/*
 * Runs an external command through ProcessBuilder and gathers its exit code and output lines. The
 * setters write into the builder or into this object's capture and encoding settings, and each
 * returns this so calls can be chained. executeAsync starts the process and then a daemon thread
 * that runs collectResult; execute blocks on that future and turns failures into a
 * ProcessException. collectResult starts one ReaderThread per output stream, waits for the exit
 * code by polling or by waitFor, and joins both readers before it builds a ProcessResult.
 */
package com.alvero.process;

import com.alvero.Platform;
import com.alvero.util.ArrayUtils;
import com.alvero.util.ProcessException;
import com.alvero.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * {@link ProcessBuilder} wrapper with support for async callback and also thread-safe output reading
 */
public final class JavaProcess {
    /**
     * On IBM JVMs and Java 1.6 the exit code is polled via exitValue() instead of waitFor(),
     * and reader threads are joined with a timeout and then interrupted.
     */
    private static final boolean needsExitPolling = System.getProperty("java.vendor", "").toLowerCase().contains("ibm")
            || Platform.JAVA_VERSION.startsWith("1.6");

    /**
     * Holds the command, working directory and environment; every executeAsync call starts a new
     * process from whatever state the builder has at that moment.
     */
    private final ProcessBuilder processBuilder;
    /**
     * Null means each ReaderThread decodes output with Platform.DEFAULT_CHARSET.
     */
    private String encoding;
    /**
     * False by default. The task thread reads this field when it runs, not when executeAsync is
     * called.
     */
    private boolean captureOutput;

    /**
     * Only a null array is rejected here; the elements themselves are not checked.
     */
    public JavaProcess(final String... command) {
        if (command == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        processBuilder = new ProcessBuilder(command);
    }

    /**
     * If false, output is consumed but not saved and no result is produced
     */
    public JavaProcess setCaptureOutput(final boolean captureOutput) {
        this.captureOutput = captureOutput;
        return this;
    }

    public JavaProcess setEncoding(final String encoding) {
        this.encoding = encoding;
        return this;
    }

    public JavaProcess useDefaultEncoding() {
        return setEncoding(Platform.DEFAULT_CHARSET.name());
    }

    public JavaProcess setDirectory(final File directory) {
        if (directory == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        processBuilder.directory(directory);

        return this;
    }

    public JavaProcess setEnvironmentVariable(final String key, final String value) {
        if (key == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        if (value == null)
            throw new IllegalArgumentException("Parameter 2 must not be null");

        // ProcessBuilder.environment() starts as a copy of this JVM's environment, so this adds a
        // variable or overrides one for the child only.
        processBuilder.environment().put(key, value);
        return this;
    }

    /**
     * Blocking version
     */
    public ProcessResult execute() throws ProcessException {
        // Capture is forced on because collectResult returns null without it, and the null check
        // below would then throw. The flag stays true for later calls on this instance.
        setCaptureOutput(true);

        Future future = executeAsync();
        ProcessResult r;
        try {
            // Anything thrown inside collectResult arrives here wrapped in an ExecutionException.
            r = (ProcessResult) future.get();
        } catch (ExecutionException e) {
            throw new ProcessException("Cannot execute command:\n" + StringUtils.indentLines("  ", processBuilder.command()) + "\nCause: " + e.toString(), e);
        } catch (InterruptedException e) {
            // An interrupt of the waiting caller is rethrown unchecked; the child process and its
            // task thread keep running.
            throw new RuntimeException(e);
        }
        if (r == null)
            throw new IllegalStateException("Method must not return null");

        return r;
    }

    /**
     * Same as {@link #execute()}, but returns the error in the result instead of throwing an exception
     */
    public ProcessResult executeSafely() {
        try {
            return execute();
        } catch (Exception e) {
            // Any failure becomes a result with empty output, the exception text in error and exit
            // code -1, so callers can tell failure apart by error being non-null.
            return new ProcessResult(ArrayUtils.EMPTY_STRINGS, ArrayUtils.EMPTY_STRINGS, e.toString(), -1);
        }
    }

    /**
     * Asynchronous version of {@link #execute()}
     */
    public Future executeAsync() throws ProcessException {
        final Process process;
        try {
            // A missing executable or an invalid directory fails here, before any thread is
            // started.
            process = processBuilder.start();
        } catch (IOException e) {
            throw new ProcessException("Cannot execute command:\n" + StringUtils.indentLines("  ", processBuilder.command())
                    + "\nCause: " + e.toString(), e);
        }

        // The task reads captureOutput and encoding from this instance when call() runs on the new
        // thread.
        FutureTask result = new FutureTask<>(new Callable() {
            public ProcessResult call() {
                return collectResult(process, captureOutput, encoding);
            }
        });
        
        Thread thread = new Thread(result);
        // Daemon, so a child that never exits does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

        if (result == null)
            throw new IllegalStateException("Method must not return null");
        
        return result;
    }

    /**
     * @param captureOutput if false, output streams are only consumed, but not saved
     */
    private static ProcessResult collectResult(final Process process, final boolean captureOutput, final String encoding) {
        if (process == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        // Null lists tell each ReaderThread to read and discard the bytes.
        ArrayList stdout = captureOutput ? new ArrayList() : null;
        ArrayList stderr = captureOutput ? new ArrayList() : null;

        // Both streams are drained at once, so the child cannot stall on a full stderr pipe while
        // stdout is still being read, or the other way round.
        ReaderThread stdoutReader = new ReaderThread(process.getInputStream(), stdout, "YJP-ReaderThread-stdout", encoding);
        ReaderThread stderrReader = new ReaderThread(process.getErrorStream(), stderr, "YJP-ReaderThread-stderr", encoding);
        stdoutReader.start();
        stderrReader.start();

        // Without capture this returns right after starting the readers and does not wait for the
        // process to exit.
        if (captureOutput) {
            int exitCode = 0;
            if (needsExitPolling) {
                while (true) {
                    try {
                        // exitValue throws while the process is still running, so this loop checks
                        // again every 500 ms until it returns.
                        exitCode = process.exitValue();
                        break;
                    } catch (Exception ignored) {
                        // process is still running
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                try {
                    // If the wait is interrupted, exitCode stays 0.
                    exitCode = process.waitFor();
                } catch (InterruptedException ignored) {
                }
            }

            // The readers are joined after exit so that their line lists are complete before
            // conversion. In polling mode each join is capped at one second, then the reader is
            // interrupted.
            stdoutReader.awaitEnd();
            stderrReader.awaitEnd();

            return new ProcessResult(ArrayUtils.toStringArray(stdout), ArrayUtils.toStringArray(stderr), null, exitCode);
        }
        return null;
    }

    /**
     * Returns charset used when writing to Console, obtained from Console.encoding().
     * Returns null, if there are any problems with retrieving the value.
     */
    public static String consoleEncoding() {
        try {
            // Console.encoding is a private static method, so it is reached through reflection;
            // any failure, including denied access, yields null.
            Method method = Console.class.getDeclaredMethod("encoding");
            method.setAccessible(true);
            return (String) method.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads one stream to EOF, keeps the whole output in memory, and splits it into lines only at
     * the end.
     */
    private static final class ReaderThread extends Thread {
        private final InputStream stream;

        private final ArrayList lines;

        private final String charsetName;

        public ReaderThread(final InputStream stream, final ArrayList lines, final String name, final String encoding) {
            super(name);
            this.stream = stream;
            this.lines = lines;
            charsetName = StringUtils.defaultIfNull(encoding, Platform.DEFAULT_CHARSET.name());
            setDaemon(true);
        }

        public void run() {
            try {
                // With no list, the bytes are still read so that the child's pipe never fills, but
                // they are dropped.
                ByteArrayOutputStream bout = lines != null ? new ByteArrayOutputStream() : null;
                BufferedInputStream bin = new BufferedInputStream(stream);
                try {
                    int i;
                    while ((i = bin.read()) != -1) {
                        if (bout != null)
                            bout.write(i);
                    }
                } finally {
                    bin.close();
                }

                if (lines != null) {
                    // The whole buffer is decoded at once, so a multi-byte character is never
                    // split across reads.
                    String output = bout.toString(charsetName);
                    // Empty output adds no lines, instead of the single empty string that split
                    // would produce.
                    if (!output.isEmpty()) {
                        // On Windows the separators are first passed through
                        // StringUtils.convertLineSeparators before the split on '\n'.
                        if (Platform.IS_WINDOWS)
                            output = StringUtils.convertLineSeparators(output);
                        
                        // split drops trailing empty strings but keeps inner ones: "a\n\nb\n\n"
                        // gives ["a", "", "b"].
                        Collections.addAll(lines, output.split("\n"));
                    }
                }
            } catch (IOException ignored) {
            }
        }

        /**
         * Every exception from join or interrupt is swallowed, so the caller always goes on to
         * build the result.
         */
        void awaitEnd() {
            try {
                if (needsExitPolling) {
                    join(1000);
                    interrupt();
                } else {
                    join();
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Plain value holder with public final fields; the arrays it receives are stored as they are.
     */
    @SuppressWarnings("PublicInnerClass")
    public static final class ProcessResult {
        public final String[] stdoutLines;

        public final String[] stderrLines;
        
        public final String error;
        
        public final int exitCode;

        /**
         * Both line arrays must be non-null. error is null on the normal path and set only by
         * executeSafely.
         */
        public ProcessResult(final String[] stdoutLines, final String[] stderrLines, final String error, final int exitCode) {
            if (stdoutLines == null)
                throw new IllegalArgumentException("Parameter 1 must not be null");

            if (stderrLines == null)
                throw new IllegalArgumentException("Parameter 2 must not be null");

            this.stdoutLines = stdoutLines;
            this.stderrLines = stderrLines;
            this.error = error;
            this.exitCode = exitCode;
        }
        
        /**
         * Builds the text for exit code 1, no error and stdout ["ok"] as "  exit code: 1\n
         * stdout:\n" followed by "ok" indented four spaces; empty sections are left out.
         */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("  exit code: ");
            sb.append(exitCode);
            sb.append('\n');
            
            if (error != null) {
                sb.append("  error: ");
                sb.append(error);
                sb.append('\n');
            }

            if (stdoutLines.length != 0) {
                sb.append("  stdout:\n");
                sb.append(StringUtils.indentLines("    ", stdoutLines));
            }

            if (stderrLines.length != 0) {
                sb.append("  stderr:\n");
                sb.append(StringUtils.indentLines("    ", stderrLines));
            }

            String s = sb.toString();
            if (s == null)
                throw new IllegalStateException("Method must not return null");

            return s;
        }
    }
}
