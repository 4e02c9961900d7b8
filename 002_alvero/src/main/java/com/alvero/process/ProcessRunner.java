/*
 * Runs an external command and collects what it writes. A runner is configured through chained
 * with-methods that change its ProcessBuilder and charset, then a run method starts the process
 * and hands it to collectOutput. That method starts one daemon reader thread per stream so neither
 * pipe fills and stalls the child, waits for the exit code, joins the readers and packs the
 * decoded lines into a ProcessResult. Start failures either raise CommunicationException or, in
 * runCatchingErrors, become a result with exit code -1.
 */
package com.alvero.process;

import com.alvero.Platform;
import com.alvero.protocol.CommunicationException;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public final class ProcessRunner {
  // On IBM VMs and on Java 1.6 the exit code is polled instead of waited for
  private static final boolean isIbmJvm =
      System.getProperty("java.vendor", "").toLowerCase().contains("ibm") || Platform.javaVersion.startsWith("1.6");
  private final ProcessBuilder processBuilder;
  /**
   * Null until withEncoding is called, in which case StreamReader decodes with UTF-8.
   */
  private String encoding;

  /**
   * The first element is the program and the rest are its arguments; only the array itself is
   * checked for null here.
   */
  public ProcessRunner(String... command) {
    if (command == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    processBuilder = new ProcessBuilder(command);
  }

  /**
   * Returns this so calls chain; the value applies to run and runCatchingErrors but not to
   * runAndWait, which always passes null.
   */
  public ProcessRunner withEncoding(String encoding) {
    this.encoding = encoding;
    return this;
  }

  public ProcessRunner withUtf8Encoding() {
    return withEncoding("utf-8");
  }

  public ProcessRunner withDirectory(File dir) {
    if (dir == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    processBuilder.directory(dir);
    return this;
  }

  /**
   * Adds or overrides one variable in the builder's environment, which starts as a copy of this
   * process's environment; a second call with the same name replaces the earlier value.
   */
  public ProcessRunner withEnvironmentVariable(String name, String value) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final Map<String, String> env = processBuilder.environment();
    env.put(name, value);
    return this;
  }

  public ProcessResult run() throws CommunicationException {
    final Process process;
    // Only a failure to start becomes an exception; a nonzero exit code is returned in the result,
    // not thrown.
    try {
      process = processBuilder.start();
    } catch (IOException e) {
      throw new CommunicationException("Cannot execute command:\n" + Strings.joinList("  ", processBuilder.command()), e);
    }
    final ProcessResult result = collectOutput(process, true, encoding);
    if (result == null) {
      Assertions.fail();
    }
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public ProcessResult runCatchingErrors() throws CommunicationException {
      Process process;
      try {
          process = processBuilder.start();
      } catch (Exception e) {
          // Any exception from start, not just IOException, becomes a result with empty line
          // arrays, the exception text as errorMessage and exit code -1, so callers check
          // errorMessage instead of catching.
          return new ProcessResult(ArrayUtils.EMPTY_STRINGS, ArrayUtils.EMPTY_STRINGS, e.toString(), -1);
      }
      ProcessResult result = collectOutput(process, true, encoding);
      if (result == null) {
          Assertions.fail();
      }
      if (result == null) {
          throw new IllegalStateException("Method must not return null");
      }
      return result;
  }

  /**
   * Returns when the process has exited; its output is read and discarded, and the exit code is
   * not returned.
   */
  public void runAndWait() throws CommunicationException {
    final Process process;
    try {
      process = processBuilder.start();
    } catch (IOException e) {
      throw new CommunicationException("Cannot execute command:\n" + Strings.joinList("  ", processBuilder.command()), e);
    }
    // A null encoding makes both readers fall back to UTF-8, whatever withEncoding set.
    collectOutput(process, true, null);
  }

  private static ProcessResult collectOutput(Process proc, boolean collectOutput, String encoding) {
    if (proc == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // With collectOutput false the lists are null, so the readers drain and drop the bytes and the
    // method returns null without waiting.
    final ArrayList<String> stdout = collectOutput ? new ArrayList<String>() : null;
    final ArrayList<String> stderr = collectOutput ? new ArrayList<String>() : null;
    final StreamReader stdoutReader =
        new StreamReader(proc.getInputStream(), stdout, "YJP-ReaderThread-stdout", encoding);
    final StreamReader stderrReader =
        new StreamReader(proc.getErrorStream(), stderr, "YJP-ReaderThread-stderr", encoding);
    // Both readers start before any wait, because a child that writes more than the pipe buffer
    // holds would otherwise block and never exit.
    stdoutReader.start();
    stderrReader.start();
    int exitCode;
    if (collectOutput) {
      exitCode = 0;
      if (isIbmJvm) {
        // exitValue throws while the process is still running, so this loop retries every 500 ms
        // until it returns.
        while (true) {
          try {
            exitCode = proc.exitValue();
            break;
          } catch (Exception ignored) {
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException ignored) {
          }
        }
      } else {
        // An interrupt ends the wait early and leaves exitCode at 0.
        try {
          exitCode = proc.waitFor();
        } catch (InterruptedException ignored) {
        }
      }
      // On the waitFor branch the joins wait until each reader has finished adding lines; on the
      // polling branch each join waits at most one second before the reader is interrupted.
      stdoutReader.awaitCompletion();
      stderrReader.awaitCompletion();
      return new ProcessResult(
          stdout.toArray(new String[stdout.size()]),
          stderr.toArray(new String[stderr.size()]), null, exitCode);
    } else {
      return null;
    }
  }

  /**
   * Holds the arrays as passed in; in the code here, errorMessage is non-null only for a start
   * failure in runCatchingErrors.
   */
  public static final class ProcessResult {
    public final String[] stdoutLines;
    public final String[] stderrLines;
    public final String errorMessage;
    public final int exitCode;

    public ProcessResult(String[] stdoutLines, String[] stderrLines, String errorMessage, int exitCode) {
      this.stdoutLines = stdoutLines;
      this.stderrLines = stderrLines;
      this.errorMessage = errorMessage;
      this.exitCode = exitCode;
    }

    /**
     * Empty sections are omitted: exit code 1 with one stdout line and no stderr gives the exit
     * code line, then "  stdout:", then that line as joinWithPrefix formats it with a four-space
     * prefix.
     */
    public String describe() {
      StringBuilder builder = new StringBuilder();
      builder.append("  exit code: ");
      builder.append(exitCode);
      builder.append('\n');
      if (errorMessage != null) {
        builder.append("  error: ");
        builder.append(errorMessage);
        builder.append('\n');
      }
      if (stdoutLines.length != 0) {
        builder.append("  stdout:\n");
        builder.append(Strings.joinWithPrefix("    ", stdoutLines));
      }
      if (stderrLines.length != 0) {
        builder.append("  stderr:\n");
        builder.append(Strings.joinWithPrefix("    ", stderrLines));
      }
      return builder.toString();
    }
  }

  /**
   * Daemon threads, so a reader still blocked on a stream does not keep the JVM from exiting.
   */
  private static final class StreamReader extends Thread {
    private final InputStream input;
    private final ArrayList lines;
    private final String charset;

    public StreamReader(InputStream input, ArrayList lines, String name, String charset) {
      super(name);
      this.input = input;
      this.lines = lines;
      this.charset = Strings.orDefault(charset, "UTF-8");
      setDaemon(true);
    }

    @Override
    public void run() {
      try {
        // Without a list the bytes are still read to end of stream, which keeps the pipe drained.
        ByteArrayOutputStream buffer = lines != null ? new ByteArrayOutputStream() : null;
        BufferedInputStream stream = new BufferedInputStream(input);
        try {
          int c;
          while ((c = stream.read()) != -1) {
            if (buffer != null) {
              buffer.write(c);
            }
          }
        } finally {
          stream.close();
        }
        if (lines != null) {
          // Decoding the whole buffer after end of stream keeps a multi-byte character from being
          // split across reads.
          String text = buffer.toString(charset);
          // Skipping empty text matters because "".split gives one empty string, which would add a
          // blank line.
          if (!text.isEmpty()) {
            if (Platform.isWindows) {
              // On Windows "a\r\nb" becomes "a\nb" before splitting; elsewhere a \r stays at each
              // line end.
              text = Strings.replace(text, "\r\n", "\n");
            }
            // split drops trailing empty strings: "a\n\nb\n" yields "a", "", "b", and text made
            // only of newlines yields no lines.
            for (String line : text.split("\n")) {
              lines.add(line);
            }
          }
        }
      } catch (IOException ignored) {
      }
    }

    /**
     * Exceptions, including an interrupt of the calling thread, are swallowed, so this may return
     * before the reader has finished.
     */
    void awaitCompletion() {
      try {
        if (isIbmJvm) {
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
   * Returns null on any failure; passing that null to withEncoding leaves decoding at the UTF-8
   * default.
   */
  public static String consoleEncoding() {
    // Reads the console charset through the non-public Console.encoding() method
    try {
      Method m = Console.class.getDeclaredMethod("encoding");
      m.setAccessible(true);
      return (String) m.invoke(null);
    } catch (Throwable ignored) {
      return null;
    }
  }
}
