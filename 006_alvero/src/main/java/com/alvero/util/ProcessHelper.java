/*
 * Builds and runs one external command through a ProcessBuilder configured by chained setters, and
 * returns its exit code with the stdout and stderr lines as an Output. startAsync creates the
 * process on a daemon thread, retrying on a 30-second timeout. It optionally starts a watchdog
 * that destroys the process after the time limit, then on a pool thread writes the stdin input and
 * calls readOutput. readOutput drains both streams on two ReaderThreads using the chosen
 * OutputReader, waits for exit, and appends a note to stderr if the watchdog killed the process.
 * Configuration fields are read when the process is created and when the async task runs, so they
 * should be set before starting.
 */
package com.alvero.util;

import com.alvero.Constants;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.musl.MuslUtil;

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

public final class ProcessHelper {

  /**
   * When true, readOutput polls exitValue instead of blocking in waitFor, and
   * ReaderThread.ensureFinished waits at most one second per reader before interrupting it instead
   * of joining without limit.
   */
  private static final boolean CAN_HANG = Constants.IS_IBM || MuslUtil.isLinuxMusl();
  /**
   * Per-attempt wait for ProcessBuilder.start in createProcess; after each timeout another attempt
   * is made until myMaxCreateProcessAttempts is used up.
   */
  private static final int PROCESS_CREATION_TIMEOUT_SECONDS = 30;

  @NotNull private final ProcessBuilder myBuilder;
  @Nullable private String myInputStreamEncoding;
  // By default process output is discarded
  @NotNull private OutputReader myOutputReader = ProcessHelper.this::discardOutput;
  /**
   * Called from both the stdout and the stderr reader thread for each line, so two calls can run
   * at the same time; it is only used while output is being collected.
   */
  @Nullable private Consumer<String> myOutputLineConsumer;
  @Nullable private String myInput;
  /**
   * Zero or below starts no watchdog in startAsync.
   */
  private long myTimeLimitSec;
  /**
   * Written by the watchdog thread and read in readOutput to tell a timeout kill from a normal
   * exit; weak keys let finished Process objects be collected.
   */
  @NotNull private final WeakHashMap<Process, Boolean> myProcessToTimedOut = new WeakHashMap<>();
  /**
   * At least 1, because the setter rejects zero and negatives; the constructor sets 3 where
   * MuslUtil.isLinuxMusl() reports true and 1 elsewhere.
   */
  private int myMaxCreateProcessAttempts;

  public ProcessHelper(@NotNull String... args) {
    myBuilder = new ProcessBuilder(args);
    int maxAttempts = MuslUtil.isLinuxMusl() ? 3 : 1;
    setMaxCreateProcessAttempts(maxAttempts);
  }

  public ProcessHelper(@NotNull List<String> args) {
    this(args.toArray(new String[0]));
  }

  /**
   * Force-kills a process by pid with TaskKill /f on Windows or kill -9 elsewhere; failures to run
   * the command come back through startAndWaitSafe as an Output with exit code -1 and
   * myExplicitError set.
   */
  @NotNull
  public static Output killProcess(int pid) {
    ProcessHelper processHelper;
    if (Constants.OS_WINDOWS) {
      processHelper = new ProcessHelper("cmd", "/c", "TaskKill /f /pid " + pid);
      // TaskKill output is decoded with the console encoding when getConsoleEncoding can read it;
      // otherwise the null encoding makes collectOutput use UTF-8.
      processHelper.encoding(getConsoleEncoding());
    } else {
      processHelper = new ProcessHelper("kill", "-9", Integer.toString(pid));
    }
    return processHelper.startAndWaitSafe();
  }

  public ProcessHelper collectOutput(boolean flag) {
    // The method references are bound to this helper, so the reader threads use its encoding and
    // line consumer fields.
    myOutputReader = flag ? this::collectOutput : this::discardOutput;
    return this;
  }

  /**
   * @param consumer will be called in another thread
   */
  public ProcessHelper setOutputLineConsumer(@NotNull Consumer<String> consumer) {
    // Forces collection, because discardOutput never splits lines to hand to the consumer.
    myOutputReader = this::collectOutput;
    myOutputLineConsumer = consumer;
    return this;
  }

  public ProcessHelper encoding(@Nullable String encoding) {
    myInputStreamEncoding = encoding;
    return this;
  }

  public ProcessHelper directory(@NotNull File dir) {
    myBuilder.directory(dir);
    return this;
  }

  /**
   * Sets environment variable. Note, if this function is called multiple times with the
   * same key, only the last value is used.
   */
  public ProcessHelper setEnvironmentVariable(@NotNull String key, @NotNull String value) {
    myBuilder.environment().put(key, value);
    return this;
  }

  /**
   * Sets process stdin content.
   * @param input string that is written to the process stdin, followed by a line separator, after process is started
   */
  public ProcessHelper setInput(@NotNull String input) {
    myInput = input;
    return this;
  }

  /**
   * Result of one run: myExplicitError is set only by startAndWaitSafe, while readOutput always
   * leaves it null and passes the real exit status.
   */
  public static final class Output {
    @NotNull public final String[] myOut;
    @NotNull public final String[] myErr;
    /**
     * Is not null if the process could not be run; describes the error.
     */
    @Nullable public final String myExplicitError;
    public final int myExitCode;

    public Output(@NotNull String[] out, @NotNull String[] err, @Nullable String explicitError, int exitCode) {
      myOut = out;
      myErr = err;
      myExplicitError = explicitError;
      myExitCode = exitCode;
    }

    @NotNull
    public String asString() {
      StringBuilder sb = new StringBuilder();
      sb.append("  exit code: ").append(myExitCode).append('\n');
      if (myExplicitError != null) {
        sb.append("  error: ").append(myExplicitError).append('\n');
      }
      if (myOut.length != 0) {
        sb.append("  stdout:").append('\n').append(Strings.join("   |", myOut, "\n", true));
      }
      if (myErr.length != 0) {
        sb.append("  stderr:").append('\n').append(Strings.join("   |", myErr, "\n", true));
      }
      return sb.toString();
    }

    @NotNull
    public String getFullOutput() {
      return Strings.join(myOut) + Strings.join(myErr);
    }
  }

  @NotNull
  public Output startAndWait() throws PresentableException {
    // Collecting is forced even if collectOutput(false) was called earlier; a line consumer set
    // before stays registered because only the reader changes.
    collectOutput(true);
    Future<Output> future;
    try {
      future = startAsync();
      // Blocks until readOutput returns, so without a time limit a process that never exits keeps
      // the caller waiting.
      return future.get();
    }
    catch (ExecutionException e) {
      // ExecutionException comes from the pool task; createProcess failures are thrown as
      // PresentableException by startAsync and pass through unchanged.
      throw new PresentableException("Cannot execute command:\n" + Strings.join("  ", myBuilder.command(), "\n", true) + "\nCause: " + e, e);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public Output startAndWaitSafe() {
    try {
      return startAndWait();
    } catch (Exception e) {
      // Exit code -1 with the exception text marks a run that did not complete; both line arrays
      // are empty.
      return new Output(ArrayUtils.EMPTY_STRINGS, ArrayUtils.EMPTY_STRINGS, e.toString(), -1);
    }
  }

  @NotNull
  public CompletableFuture<Output> startAsync() throws PresentableException {
    return startAsync(null);
  }

  /**
   *
   * @param ref if not null, will be filled with the created process
   */
  @NotNull
  public CompletableFuture<Output> startAsync(@Nullable ObjectRef<Process> ref) throws PresentableException {
    // Waits up to 30 seconds per attempt and throws PresentableException before any watchdog or
    // reader is started.
    Process process = createProcess();
    if (ref != null) {
      // The caller receives the Process right after creation, before any output is read.
      ref.setRef(process);
    }

    if (myTimeLimitSec > 0) {
      Thread watchdog = new Thread(() -> {
        try {
          // Waits for the full limit or until exit; an interrupt just skips ahead to the liveness
          // check.
          process.waitFor(myTimeLimitSec, TimeUnit.SECONDS);
        }catch (InterruptedException ignore) {}

        if (!process.isAlive()) return;

        // Recorded before destroy, so readOutput, which returns only after the process ends, sees
        // the flag.
        myProcessToTimedOut.put(process, true);
        process.destroy();
        try {
          // Gives the normal destroy five seconds before escalating to destroyForcibly.
          process.waitFor(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        if (process.isAlive()) {
          process.destroyForcibly();
        }
      }, "YJP-Watchdog-" + info(process));
      // Daemon, so a pending watchdog does not keep the JVM alive.
      watchdog.setDaemon(true);
      watchdog.start();
    }

    // No executor is passed, so this runs on the common ForkJoinPool, and the task blocks there
    // until the process exits.
    return CompletableFuture.supplyAsync(() -> {
      if (myInput != null) {
        // Auto-flush on println sends the input at once; the stream is then closed, so the process
        // sees end of input.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), Strings.UTF_8), true);
        out.println(myInput);
        out.close();
      }

      return readOutput(process);
    });
  }

  /**
   * Set max number of creating process attempts before throwing PresentableException
   * on process creation timeout.
   * @param value number of attempts starting from 1
   */
  public void setMaxCreateProcessAttempts(int value) {
    // Rejects zero and negatives so that createProcess always makes at least one attempt.
    if (value <= 0) throw new UnexpectedValueException(value);
    myMaxCreateProcessAttempts = value;
  }

  @NotNull
  private Process createProcess() throws PresentableException {
    try {
      Process process;
      // Example: with 3 attempts the counter goes 2, 1, 0; the first two timeouts retry and the
      // third is rethrown, so creation can wait up to 90 seconds.
      int attempts = myMaxCreateProcessAttempts;

      while (true) {
        attempts--;
        try {
          process = createProcessAsync().get(PROCESS_CREATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
          break;
        } catch (TimeoutException e) {
          if (attempts > 0) {
            continue;
          }
          throw e;
        }
      }
      return process;
    } catch (ExecutionException e) {
      // The cause is whatever ProcessBuilder.start threw, such as an IOException for a missing
      // program.
      Throwable cause = e.getCause();
      throw new PresentableException(
          "Cannot execute command:\n" + Strings.join("  ", myBuilder.command(), "\n", true) + "\nCause: " + cause, cause);
    }
    catch (TimeoutException e) {
      // Thrown with no cause, because the timeout itself has no underlying error.
      throw new PresentableException(
          "Cannot execute command; attempts=" + myMaxCreateProcessAttempts + "; command=\n" + Strings.join("  ", myBuilder.command(), "\n", true) + "\nCreate process timeout.");
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  private Future<Process> createProcessAsync() {
    // FutureTask lets start()'s checked IOException surface as an ExecutionException from get, and
    // a fresh daemon thread runs each attempt.
    FutureTask<Process> process = new FutureTask<>(myBuilder::start);
    Thread t = new Thread(process);
    t.setDaemon(true);
    t.start();
    return process;
  }

  @NotNull
  private String info(Process process) {
    // Used only to name the watchdog thread.
    return process.toString();
  }

  @NotNull
  private Output readOutput(@NotNull Process process) {
    // Both streams are drained at the same time so that neither pipe fills up and stalls the
    // process while the other is being read.
    ReaderThread stdoutReader = new ReaderThread(process.getInputStream(), "YJP-ReaderThread-stdout");
    ReaderThread stderrReader = new ReaderThread(process.getErrorStream(), "YJP-ReaderThread-stderr");

    stdoutReader.start();
    stderrReader.start();

    int status = 0;
    if (CAN_HANG) {
      // poll the exit code instead of blocking in waitFor()
      while (true) {
        try {
          // exitValue throws IllegalThreadStateException while the process runs; the loop retries
          // every 500 ms until it returns.
          status = process.exitValue();
          break;
        }
        catch (Exception e) {
          Util.sleep(500L);
        }
      }
    }
    else {
      try {
        // If the wait is interrupted, status keeps its initial 0.
        status = process.waitFor();
      }
      catch (InterruptedException e) {
        //ok
      }
    }

    // Joined after exit so both lists hold their lines before being copied; with CAN_HANG a reader
    // is interrupted after one second, and only the lines read so far are kept.
    stdoutReader.ensureFinished();
    stderrReader.ensureFinished();
    if (Boolean.TRUE.equals(myProcessToTimedOut.get(process))) {
      // The blank line separates the note from the process's own stderr lines.
      stderrReader.myOutput.add("");
      stderrReader.myOutput.add("*** ProcessHelper killed the process by timeout ***");
    }

    return new Output(ArrayUtils.toStringArray(stdoutReader.myOutput), ArrayUtils.toStringArray(stderrReader.myOutput), null, status);
  }

  /**
   * Affects only processes started afterwards, because startAsync checks the field before creating
   * a watchdog.
   */
  public void setTimeLimit(long sec) {
    myTimeLimitSec = sec;
  }

  private void discardOutput(@NotNull InputStream is, @NotNull List<String> output) throws IOException {
    try (BufferedInputStream stdout = new BufferedInputStream(is)) {
      // Reads and drops every byte so the process never blocks on a full pipe; the output list
      // stays empty.
      while (stdout.read() != -1) {
      }
    }
  }

  private void collectOutput(@NotNull InputStream is, @NotNull List<String> output) throws IOException {
    // UTF-8 is passed as the default for an unset encoding.
    String encoding = Strings.notNull(myInputStreamEncoding, Strings.UTF_8.name());
    // An unknown encoding name makes InputStreamReader throw UnsupportedEncodingException, an
    // IOException that ReaderThread ignores, so that stream yields no lines.
    try (BufferedReader stdout = new BufferedReader(new InputStreamReader(is, encoding))) {
      String s;
      while ((s = stdout.readLine()) != null) {
        output.add(s);
        if (myOutputLineConsumer != null) {
          myOutputLineConsumer.accept(s);
        }
      }
    }
  }

  /**
   * Daemon thread that fills myOutput from one stream; readOutput touches myOutput only after
   * ensureFinished.
   */
  private final class ReaderThread extends Thread {

    @Nullable private final InputStream myStream;
    @NotNull private final ArrayList<String> myOutput = new ArrayList<>();

    public ReaderThread(
        @Nullable InputStream stream, @NotNull String name) {
      super(name);
      myStream = stream;
      setDaemon(true);
    }

    @Override
    public void run() {
      // A null stream leaves the list empty.
      if (myStream == null) return;
      try {
        myOutputReader.read(myStream, myOutput);
      }
      catch (IOException ignored) {}
    }

    void ensureFinished() {
      try {
        if (CAN_HANG) {
          join(1000L);
          interrupt();
        }
        else {
          join();
        }
      }
      catch (Exception ignored) {}
    }
  }

  @Nullable
  public static String getConsoleEncoding() {
    try {
      // Console.encoding is looked up as a declared static method and made accessible; any
      // failure, such as a missing method or denied access, returns null.
      Method encoding = Console.class.getDeclaredMethod("encoding");
      encoding.setAccessible(true);
      return (String)encoding.invoke(null);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Strategy chosen by collectOutput and setOutputLineConsumer; implementations either append
   * decoded lines to output or ignore it.
   */
  private interface OutputReader {
    void read(@NotNull InputStream is, @NotNull List<String> output) throws IOException;
  }
}
