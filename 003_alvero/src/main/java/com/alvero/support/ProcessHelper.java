/*
 * Runs an external command and gathers its exit code and output. Callers configure it with chained
 * setters, then call run, runSafely or runAsync. startAsync starts the process with retries,
 * optionally arms a watchdog that destroys it after the timeout, then writes stdin and collects
 * the result on a pool thread. collectResult reads both streams on reader threads via
 * outputReader, waits for exit, and checks the watchdog's marks in watchedProcesses.
 */
package com.alvero.support;

import com.alvero.ProfilerConfig;
import com.alvero.common.NotNull;
import com.alvero.common.Nullable;
import com.alvero.support.platform.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

@SuppressWarnings("UseOfProcessBuilder")
public final class ProcessHelper {
  // Poll exitValue() instead of blocking in waitFor()
  private static final boolean USE_EXIT_POLL =
      ProfilerConfig.IS_NON_HOTSPOT_JVM
          || Platform.needsProcessWorkarounds();

  /**
   * Bounds each process start attempt in startProcess, not how long the process may run.
   */
  private static final int DEFAULT_TIMEOUT_SECONDS = 30;

  private final @NotNull ProcessBuilder processBuilder;
  private @Nullable String charset;
  /**
   * The default discards output so the child's pipes never fill; lines stay empty unless a line
   * reader is chosen.
   */
  private @NotNull OutputReader outputReader = this::drain;
  private @Nullable Consumer<String> lineConsumer;
  private @Nullable String stdinText;
  private long timeoutSeconds;
  /**
   * Processes the watchdog destroyed; weak keys let an entry go once its Process is unreachable.
   */
  private final @NotNull WeakHashMap<Process, Boolean> watchedProcesses = new WeakHashMap<>();

  private int attempts;

  public ProcessHelper(@NotNull String... command) {
    processBuilder = new ProcessBuilder(command);
    // Three start attempts where Platform asks for process workarounds, otherwise one.
    setAttempts(Platform.needsProcessWorkarounds() ? 3 : 1);
  }

  public ProcessHelper(@NotNull List<String> command) {
    this(command.toArray(new String[0]));
  }

  /**
   * Forcibly kills a process by id through the OS tool; runSafely turns any failure into a result
   * with exit code -1 instead of throwing.
   */
  public static ProcessResult kill(int pid) {
    ProcessHelper kill;
    if (ProfilerConfig.IS_WINDOWS) {
      kill = new ProcessHelper("cmd", "/c", "TaskKill /f /pid " + pid);
      kill.setCharset(consoleEncoding());
    } else
      kill = new ProcessHelper("kill", "-9", Integer.toString(pid));

    return kill.runSafely();
  }

  public ProcessHelper setBlockingOutput(boolean blocking) {
    outputReader = blocking ? this::readLines : this::drain;
    return this;
  }

  public ProcessHelper onOutputLine(@NotNull Consumer<String> lineConsumer) {
    // Switching to line reading is needed, since drain would never feed the consumer.
    this.outputReader = this::readLines;
    this.lineConsumer = lineConsumer;
    return this;
  }

  public ProcessHelper setCharset(@Nullable String charset) {
    this.charset = charset;
    return this;
  }

  public ProcessHelper setWorkingDirectory(@NotNull File root) {
    processBuilder.directory(root);
    return this;
  }

  public ProcessHelper putEnvironment(@NotNull String key, @NotNull String value) {
    processBuilder.environment().put(key, value);
    return this;
  }

  public ProcessHelper setStdinText(@NotNull String stdinText) {
    this.stdinText = stdinText;
    return this;
  }

  public @NotNull ProcessResult run() {
    // run always collects lines, so an earlier setBlockingOutput(false) has no effect here.
    setBlockingOutput(true);

    ProcessResult res;
    try {
      // Failures inside collectResult arrive as ExecutionException; start failures are thrown
      // directly by runAsync as ProcessException.
      res = runAsync().get();
    } catch (ExecutionException e) {
      throw new ProcessException("Cannot execute command:\n" + Strings.joinLines("  ", processBuilder.command(), "\n", true) + "\nCause: " + e, e);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return res;
  }

  public @NotNull ProcessResult runSafely() {
    try {
      return run();
    } catch (Exception e) {
      // The error text is set only on this path; collectResult always passes null.
      return new ProcessResult(StringArrays.EMPTY, StringArrays.EMPTY, String.valueOf(e), -1);
    }
  }

  public @NotNull CompletableFuture<ProcessResult> runAsync() {
    return startAsync(null);
  }

  public @NotNull CompletableFuture<ProcessResult> startAsync(@Nullable ValueHandler<Process> preprocess) {
    // Runs on the caller's thread, so a start failure throws before any future exists.
    Process process = startProcess();
    if (preprocess != null)
      preprocess.handle(process);

    if (timeoutSeconds > 0) {
      Thread watchdog = new Thread(() -> {
        //noinspection CatchMayIgnoreException
        try {
          // Returns early once the process exits, so a finished process leaves the watchdog with
          // nothing to do.
          process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          /* Ignore */
        }
        if (!process.isAlive())
          return;

        // Marked before destroy, so by the time the process ends and collectResult checks the map,
        // the mark is there.
        watchedProcesses.put(process, true);
        process.destroy();
        //noinspection CatchMayIgnoreException
        try {
          // Gives a graceful destroy five seconds before falling back to destroyForcibly.
          process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          /* Ignore */
        }
        if (process.isAlive())
          process.destroyForcibly();
      }, "YJP-Watchdog-" + describeProcess(process));
      watchdog.setDaemon(true);
      watchdog.start();
    }

    CompletableFuture<ProcessResult> res = CompletableFuture.supplyAsync(() -> {
      // Stdin is written and then closed, so the child sees end of input; with no stdinText it is
      // left open.
      if (stdinText != null) {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), Strings.DEFAULT_CHARSET), true);
        writer.println(stdinText);
        writer.close();
      }
      return collectResult(process);
    });
    return res;
  }

  public void setAttempts(int attempts) {
    if (attempts <= 0)
      throw new InvalidValueException(attempts);
    this.attempts = attempts;
  }

  private @NotNull Process startProcess() {
    int passedAttempts = attempts;

    try {
      while (true) {
        //noinspection CatchMayIgnoreException
        try {
          // Each attempt waits up to 30 s. With attempts = 3, the counter goes 3, 2, 1, 0 across
          // three timeouts; then the TimeoutException escapes and becomes the create-timeout
          // ProcessException.
          return startProcessAsync().get(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
          if (--passedAttempts <= 0)
            throw e;
        }
      }
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      throw new ProcessException("Cannot execute command:\n" + Strings.joinLines("  ", processBuilder.command(), "\n", true) + "\nCause: " + cause, cause);
    } catch (TimeoutException e) {
      throw new ProcessException("Cannot execute command; attempts=" + attempts + "; command=\n"
          + Strings.joinLines("  ", processBuilder.command(), "\n", true) + "\nCreate process timeout.");
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  private @NotNull Future<Process> startProcessAsync() {
    // Starting on a separate daemon thread lets startProcess give up on a start that hangs.
    FutureTask<Process> res = new FutureTask<>(processBuilder::start);
    Thread thread = new Thread(res);
    thread.setDaemon(true);
    thread.start();
    return res;
  }

  private @NotNull String describeProcess(Process process) {
    return process.toString();
  }

  private @NotNull ProcessResult collectResult(@NotNull Process process) {
    StreamReaderThread outReaderThread =
        new StreamReaderThread(process.getInputStream(), "YJP-ReaderThread-stdout");
    StreamReaderThread errReaderThread =
        new StreamReaderThread(process.getErrorStream(), "YJP-ReaderThread-stderr");
    // Readers start before the wait for exit, so a chatty child cannot block on a full pipe.
    outReaderThread.start();
    errReaderThread.start();
    int exitCode = 0;
    if (USE_EXIT_POLL) {
      while (true) {
        //noinspection CatchMayIgnoreException
        try {
          // exitValue throws IllegalThreadStateException while the process runs, so the loop
          // retries after sleeping.
          exitCode = process.exitValue();
          break;
        } catch (Exception e) {
          ThreadUtil.sleepQuietly(500);
        }
      }
    } else {
      //noinspection CatchMayIgnoreException
      try {
        exitCode = process.waitFor();
      } catch (InterruptedException e) {
        // Continue
      }
    }
    // Joining the readers first makes the line lists complete before they are copied.
    outReaderThread.awaitFinish();
    errReaderThread.awaitFinish();

    if (Boolean.TRUE.equals(watchedProcesses.get(process))) {
      errReaderThread.lines.add("");
      errReaderThread.lines.add("*** ProcessHelper killed the process by timeout ***");
    }

    return new ProcessResult(
        StringArrays.fromList(outReaderThread.lines), StringArrays.fromList(errReaderThread.lines), null, exitCode);
  }

  public void setTimeout(long timeoutSeconds) {
    // Takes effect for processes started afterwards; 0 or below disables the watchdog.
    this.timeoutSeconds = timeoutSeconds;
  }

  private void drain(@NotNull InputStream in, @NotNull List<String> lines) throws IOException {
    try (BufferedInputStream bIn = new BufferedInputStream(in)) {
      // Reads and discards every byte until end of stream; lines is left untouched.
      while (bIn.read() != -1) {
      }
    }
  }

  private void readLines(@NotNull InputStream in, @NotNull List<String> lines) throws IOException {
    String charset = Strings.orDefault(this.charset, Strings.DEFAULT_CHARSET.name());
    try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(in, charset))) {
      String line;
      while ((line = lineReader.readLine()) != null) {
        lines.add(line);
        if (lineConsumer != null)
          lineConsumer.accept(line);
      }
    }
  }

  /**
   * runSafely builds one with empty output, the exception text as error, and exit code -1.
   */
  public static final class ProcessResult {
    public final @NotNull String[] stdoutLines;
    public final @NotNull String[] stderrLines;
    public final @Nullable String error;
    public final int exitCode;

    public ProcessResult(@NotNull String[] stdoutLines, @NotNull String[] stderrLines, @Nullable String error, int exitCode) {
      this.stdoutLines = stdoutLines;
      this.stderrLines = stderrLines;
      this.error = error;
      this.exitCode = exitCode;
    }

    public @NotNull String describe() {
      StringBuilder res = new StringBuilder();
      res.append("  exit code: ").append(exitCode).append('\n');
      if (error != null)
        res.append("  error: ").append(error).append('\n');
      // Empty streams and a null error are left out, so a silent success prints only the exit code
      // line.
      if (stdoutLines.length != 0)
        res.append("  stdout:\n").append(Strings.joinLines("   |", stdoutLines, "\n", true));
      if (stderrLines.length != 0)
        res.append("  stderr:\n").append(Strings.joinLines("   |", stderrLines, "\n", true));

      return res.toString();
    }

    public @NotNull String getAllOutput() {
      return Strings.concatLines(stdoutLines) + Strings.concatLines(stderrLines);
    }
  }

  private final class StreamReaderThread extends Thread {
    private final @Nullable InputStream stream;
    private final @NotNull ArrayList<String> lines = new ArrayList<>();

    public StreamReaderThread(@Nullable InputStream stream, @NotNull String name) {
      super(name);
      this.stream = stream;
      setDaemon(true);
    }

    @Override
    public void run() {
      if (stream == null)
        return;
      //noinspection CatchMayIgnoreException
      try {
        // An IOException ends reading quietly and keeps the lines read so far.
        outputReader.read(stream, lines);
      } catch (IOException e) {
        /* Ignore */
      }
    }

    void awaitFinish() {
      //noinspection CatchMayIgnoreException
      try {
        if (USE_EXIT_POLL) {
          // In poll mode, readers get one second after exit and are then interrupted; otherwise
          // the join waits until the stream ends.
          join(1000);
          interrupt();
        } else
          join();
      } catch (Exception e) {
        /* Ignore */
      }
    }
  }

  @SuppressWarnings({"HardCodedStringLiteral", "JavaLangInvokeHandleSignature"})
  public static @Nullable String consoleEncoding() {
    try {
      Method getMethod = Console.class.getDeclaredMethod("encoding");
      getMethod.setAccessible(true);
      return (String) getMethod.invoke(null);
    } catch (Throwable e) {
      return null;
    }
  }

  private interface OutputReader {
    void read(@NotNull InputStream in, @NotNull List<String> lines) throws IOException;
  }
}
