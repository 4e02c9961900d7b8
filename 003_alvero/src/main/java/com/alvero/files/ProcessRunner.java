/*
 * Runs an external command through ProcessBuilder, can feed it stdin text, collects stdout and
 * stderr as lines, and can kill the process after a timeout. Setters configure the builder and
 * fields and return this for chaining. startWithListener creates the process on a helper thread,
 * retrying when creation times out, starts an optional watchdog, and returns a FutureTask running
 * on a daemon thread that writes stdin and calls collectResult. collectResult drains both streams
 * with StreamReader threads, waits for exit, and builds a ProcessResult, using the killedProcesses
 * map it shares with the watchdog to mark runs ended by timeout.
 */
package com.alvero.files;

import com.alvero.util.UnexpectedValueException;
import com.alvero.util.Utils;
import com.alvero.ProfilerConfig;
import com.alvero.platform.LibcDetector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProcessRunner {
    /**
     * When set, process exit is polled and reader threads are joined with a timeout.
     */
    private static final boolean busyWait = ProfilerConfig.isIbmOrOpenJ9;
    /**
     * Seconds to wait for ProcessBuilder.start on its helper thread before one creation attempt
     * counts as failed.
     */
    private static final int createTimeoutSeconds = 30;
    private final @NotNull ProcessBuilder builder;
    private @Nullable String encoding;
    private boolean collectOutput;
    private @Nullable String stdinText;
    private long timeoutSeconds;
    /**
     * Processes the watchdog destroyed; the watchdog thread writes to it and collectResult reads
     * it. Weak keys let finished Process objects be garbage-collected.
     */
    private final @NotNull WeakHashMap<Process, Boolean> killedProcesses;

    /**
     * Number of process-creation tries, always at least 1. The constructor sets it to 3 when
     * LibcDetector.isMusl() is true and to 1 otherwise.
     */
    private int attempts;

    public ProcessRunner(@NotNull String... command) {
        killedProcesses = new WeakHashMap<>();
        builder = new ProcessBuilder(command);
        setAttempts(LibcDetector.isMusl() ? 3 : 1);
    }

    /**
     * Force-kills a process by pid, using TaskKill /f decoded with the console encoding on Windows
     * and kill -9 elsewhere. executeCatching turns any failure into a result with exitCode -1
     * instead of throwing.
     */
    public static @NotNull ProcessResult kill(int pid) {
        return ProfilerConfig.isWindows
            ? new ProcessRunner("cmd", "/c", "TaskKill /f /pid " + pid).setEncoding(consoleEncoding()).executeCatching()
            : new ProcessRunner("kill", "-9", Integer.toString(pid)).executeCatching();
    }

    public ProcessRunner setCollectOutput(boolean collectOutput) {
        this.collectOutput = collectOutput;
        return this;
    }

    public ProcessRunner setEncoding(@Nullable String encoding) {
        this.encoding = encoding;
        return this;
    }

    public ProcessRunner setDirectory(@NotNull File f) {
        builder.directory(f);
        return this;
    }

    public ProcessRunner putEnv(@NotNull String key, @NotNull String value) {
        builder.environment().put(key, value);
        return this;
    }

    public ProcessRunner setInput(@NotNull String text) {
        stdinText = text;
        return this;
    }

    /**
     * Turns collectOutput on, and it stays on for this runner afterwards, so collectResult never
     * returns null here. The call then blocks until the process exits and its streams are drained.
     * A creation failure is thrown directly from startAsync as ProfilerException, while a failure
     * inside the task arrives as ExecutionException and is rewrapped with the command listed one
     * argument per line.
     */
    public @NotNull ProcessResult execute() {
        setCollectOutput(true);
        try {
            final Future<ProcessResult> processResultFuture = startAsync();
            return processResultFuture.get();
        } catch (ExecutionException e) {
            throw new ProfilerException(
                "Cannot execute command:\n" +
                    StringUtils.joinWithPrefix("  ", builder.command(), "\n", true) +
                    "\nCause: " + e,
                e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Catches every Exception, including ProfilerException from creation. It then returns empty
     * stdout and stderr, the exception's text as error, and exitCode -1.
     */
    public @NotNull ProcessResult executeCatching() {
        try {
            return execute();
        } catch (Exception e) {
            return new ProcessResult(ArrayUtils.EMPTY_STRINGS, ArrayUtils.EMPTY_STRINGS, e.toString(), -1);
        }
    }

    public @NotNull Future<ProcessResult> startAsync() {
        return startWithListener(null);
    }

    /**
     * The listener receives the Process before any output is read, so a caller can destroy it
     * early. When timeoutSeconds is not positive, no watchdog starts and the process may run
     * without limit.
     */
    public @NotNull Future<ProcessResult> startWithListener(final @Nullable ObjectRef<Process> listener) {
        final Process process = createProcess();
        if (listener != null) {
            listener.setValue(process);
        }
        if (timeoutSeconds > 0) {
            // Waits up to timeoutSeconds and, if the process is still alive, records it in
            // killedProcesses before destroy so that collectResult can report it. It then allows 5
            // seconds for a normal exit and finally destroys the process forcibly. An interrupt
            // only ends a wait early; the remaining steps still run.
            final Thread watchdog = new Thread(() -> {
                try {
                    process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    //ignore
                }
                if (!process.isAlive()) return;

                killedProcesses.put(process, true);
                process.destroy();
                try {
                    process.waitFor(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    //ignore
                }
                if (process.isAlive()) {
                    process.destroyForcibly();
                }
            }, "YJP-Watchdog-" + describeProcess(process));
            watchdog.setDaemon(true);
            watchdog.start();
        }
        // Stdin is written in UTF-8 whatever the encoding setting, ends with a line separator from
        // println, and is closed so the child sees end of input.
        final FutureTask<ProcessResult> task = new FutureTask<>(() -> {
            if (stdinText != null) {
                final PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StringUtils.UTF8_CHARSET), true);
                out.println(stdinText);
                out.close();
            }
            return collectResult(process, collectOutput, encoding);
        });
        final Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    public void setAttempts(int count) {
        // Zero or negative counts are rejected with UnexpectedValueException.
        if (count <= 0) {
            throw new UnexpectedValueException(count);
        }
        attempts = count;
    }

    /**
     * Starts the process on a separate thread so that a hanging ProcessBuilder.start can be given
     * up after createTimeoutSeconds. Each timeout uses one attempt and starts a new helper thread,
     * while the earlier daemon thread keeps running. With attempts at 3, creation gives up after
     * three 30-second timeouts, about 90 seconds. An IOException from start arrives wrapped in
     * ExecutionException and is rethrown with that cause.
     */
    private @NotNull Process createProcess() {
        Process result;
        try {
            int attempts = this.attempts;
            while (true) {
                try {
                    result = startProcessTask().get(createTimeoutSeconds, TimeUnit.SECONDS);
                    break;
                } catch (java.util.concurrent.TimeoutException timeout) {
                    attempts--;
                    if (attempts <= 0) {
                        throw timeout;
                    }
                }
            }
        } catch (ExecutionException cause) {
            final Throwable actualCause = cause.getCause();
            throw new ProfilerException(
                "Cannot execute command:\n" +
                    StringUtils.joinWithPrefix("  ", builder.command(), "\n", true) +
                    "\nCause: " + actualCause,
                actualCause);
        } catch (java.util.concurrent.TimeoutException e) {
            // The message reports this.attempts, the configured count, not the local counter,
            // which has reached zero by then.
            throw new ProfilerException(
                "Cannot execute command; attempts=" + attempts + "; command=\n" +
                    StringUtils.joinWithPrefix("  ", builder.command(), "\n", true) +
                    "\nCreate process timeout.");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private @NotNull Future<Process> startProcessTask() {
        final FutureTask<Process> task = new FutureTask<>(builder::start);
        final Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private @NotNull String describeProcess(Process p) {
        return p.toString();
    }

    /**
     * Both readers start before the wait for exit, so a child writing a lot of output is not
     * stalled on a full pipe. When collect is false the readers still drain and discard the
     * output, and null is returned without waiting. If waitFor is interrupted the exit code stays
     * 0. The readers are joined after exit so that all output is in the lists before the result is
     * built.
     */
    private @Nullable ProcessResult collectResult(@NotNull Process p, boolean collect, @Nullable String encoding) {
        final ArrayList<String> outputLines = collect ? new ArrayList<String>() : null;
        final ArrayList<String> errorsLines = collect ? new ArrayList<String>() : null;
        final StreamReader stdoutReader = new StreamReader(p.getInputStream(), outputLines, "YJP-ReaderThread-stdout", encoding);
        final StreamReader stderrReader = new StreamReader(p.getErrorStream(), errorsLines, "YJP-ReaderThread-stderr", encoding);
        stdoutReader.start();
        stderrReader.start();
        if (collect) {
            int exitValue = 0;
            // exitValue throws IllegalThreadStateException while the process is running, so this
            // loop polls it every 500 ms until it returns.
            if (busyWait) {
                while (true) {
                    try {
                        exitValue = p.exitValue();
                        break;
                    } catch (Exception e) {
                        Utils.sleepQuietly(500);
                    }
                }
            } else {
                try {
                    exitValue = p.waitFor();
                } catch (InterruptedException e) {
                    //ignore
                }
            }
            stdoutReader.awaitCompletion();
            stderrReader.awaitCompletion();
            // When the watchdog killed this process, a blank line and a marker line are appended
            // to stderr so that callers can tell a timeout from an ordinary failure.
            if (Boolean.TRUE.equals(killedProcesses.get(p))) {
                errorsLines.add("");
                errorsLines.add("*** ProcessHelper killed the process by timeout ***");
            }
            return new ProcessResult(ArrayUtils.toStringArray(outputLines), ArrayUtils.toStringArray(errorsLines), null, exitValue);
        } else {
            return null;
        }

    }

    /**
     * Outcome of one run. In this class, error is set only by the failure path of executeCatching,
     * which also uses exitCode -1.
     */
    public static final class ProcessResult {
        public final @NotNull String[] stdout;
        public final @NotNull String[] stderr;
        public final @Nullable String error;
        public final int exitCode;

        @SuppressWarnings({"ConstructorWithTooManyParameters", "AssignmentToCollectionOrArrayFieldFromParameter"})
        public ProcessResult(@NotNull String[] stdout, @NotNull String[] stderr, @Nullable String error, int exitCode) {
            this.stdout = stdout;
            this.stderr = stderr;
            this.error = error;
            this.exitCode = exitCode;
        }

        /**
         * Always includes the exit code; error, stdout and stderr are added only when present,
         * each output line carrying a "   |" prefix.
         */
        public @NotNull String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("  exit code: ").append(exitCode).append('\n');
            if (error != null) {
                sb.append("  error: ").append(error).append('\n');
            }
            if (stdout.length != 0) {
                sb.append("  stdout:\n");
                sb.append(StringUtils.joinWithPrefix("   |", stdout, "\n", true));
            }
            if (stderr.length != 0) {
                sb.append("  stderr:\n");
                sb.append(StringUtils.joinWithPrefix("   |", stderr, "\n", true));
            }
            return sb.toString();
        }

        public @NotNull String getAllOutput() {
            return StringUtils.joinLines(stdout) + StringUtils.joinLines(stderr);
        }
    }

    /**
     * Daemon thread that reads one stream to its end, one byte at a time through a buffer. With a
     * null collector the bytes are read and dropped, which still keeps the child from blocking on
     * a full pipe.
     */
    private static final class StreamReader extends Thread {

        private final @Nullable InputStream stream;
        private final @Nullable ArrayList<String> collector;
        private final @NotNull String charsetName;

        public StreamReader(@Nullable InputStream stream, @Nullable ArrayList<String> collector, @NotNull String name, @Nullable String encoding) {
            super(name);
            this.stream = stream;
            this.collector = collector;
            charsetName = StringUtils.defaultIfNull(encoding, StringUtils.UTF8_CHARSET.name());
            setDaemon(true);
        }

        @Override
        public void run() {
            if (stream == null) return;
            try {
                final ByteArrayOutputStream buffer = collector != null ? new ByteArrayOutputStream() : null;
                //noinspection IOResourceOpenedButNotSafelyClosed
                try (BufferedInputStream bis = new BufferedInputStream(stream)) {
                    int value;
                    while ((value = bis.read()) != -1) {
                        //noinspection ConstantConditions
                        if (buffer != null) {
                            buffer.write(value);
                        }
                    }
                }
                if (buffer != null) {
                    // Decoding happens only after the stream ends, so multi-byte characters are
                    // never split. On Windows newlines are normalized before the text is split on
                    // '\n'. String.split drops trailing empty strings, so a final newline adds no
                    // empty line.
                    String text = buffer.toString(charsetName);
                    if (!text.isEmpty()) {
                        if (ProfilerConfig.isWindows) {
                            text = StringUtils.normalizeNewlines(text);
                        }
                        final String[] lines = text.split("\n");
                        java.util.Collections.addAll(collector, lines);
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }

        /**
         * In busyWait mode this waits at most one second and then interrupts the reader, so output
         * still in transit may be missing. Otherwise it joins without a time limit.
         */
        void awaitCompletion() {
            try {
                if (busyWait) {
                    join(1000);
                    interrupt();
                } else {
                    join();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Calls the private static Console.encoding() by reflection. Any failure returns null, which
     * leaves output decoding at UTF-8.
     */
    public static @Nullable String consoleEncoding() {
        try {
            final Method method = Console.class.getDeclaredMethod("encoding");
            method.setAccessible(true);
            return (String) method.invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A value of zero or less disables the watchdog. The value is read when startWithListener
     * runs, so set it before starting.
     */
    public void setTimeoutSeconds(final long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
