/*
 * Prints a message for each trigger. On first use it picks a Writer from myOutput and builds a
 * MacroProcessor from myMessage. Each call then expands the macros with the call's details into
 * that writer. Stdout, stderr, the Messages table and the agent log use fixed writers. Any other
 * value names a file, which is resolved under Core.ourTriggersOutDir and opened for append in
 * UTF-8. All of this runs under a lock on the instance, so one writer and one processor serve
 * every call.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.builtin.Messages;
import com.alvero.probes.triggers.macros.BufferedWriter;
import com.alvero.probes.triggers.macros.MacroProcessor;
import com.alvero.probes.triggers.macros.Writer;
import com.alvero.runtime.AgentNatives;
import com.alvero.runtime.Core;
import com.alvero.util.FileUtil;
import com.alvero.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class PrintMessageActionImpl extends PrintMessageAction implements ActionImpl {

  /**
   * Chosen once and reused, so a later change to myOutput never switches the target of this
   * instance.
   */
  @Nullable
  private Writer myWriter;
  /**
   * Built once from myMessage on first use, the same way as in AlarmActionImpl.
   */
  @Nullable
  private MacroProcessor myMacroProcessor;

  public PrintMessageActionImpl() {
  }

  public PrintMessageActionImpl(@NotNull String message) {
    super(message);
  }

  @Override
  public boolean paramsNeeded() {
    // A plain message with no macros lets the caller skip capturing call details.
    return MacroProcessor.paramsNeeded(myMessage);
  }

  @Override
  public void actionPerformed(@Nullable Object triggeredObject, @Nullable Class<?> triggeredClass, @Nullable String triggeredMethodName, @Nullable String triggeredMethodSig, @Nullable String triggeredParamTypes, @Nullable Object[] triggeredParamValues, @Nullable Object triggeredReturnValue, @Nullable Throwable triggeredThrowable) {
    synchronized (this) {
      // The lock covers this lazy setup, so two threads that trigger at once still make only one
      // writer.
      if (myWriter == null) {
        switch (myOutput) {
          case "stdout":
          // An empty output falls through to stdout, like the default.
          case "":
            myWriter = new StdoutWriter();
            break;
          case "stderr":
            myWriter = new StderrWriter();
            break;
          case "messages":
            myWriter = new MessagesTableWriter();
            break;
          case "agentlog":
            myWriter = new LogFileWriter();
            break;
          // Any other string, such as "out/calls.txt", is taken as a file path that FileWriter
          // resolves.
          default:
            myWriter = new FileWriter();
            break;
        }
      }
      if (myMacroProcessor == null) {
        myMacroProcessor = new MacroProcessor(myMessage);
      }
      // Macro expansion and writing also stay inside the lock, so the text of two calls never
      // interleaves in the shared writer.
      myMacroProcessor.expandMacros(myWriter, triggeredObject, triggeredClass, triggeredMethodName, triggeredMethodSig, triggeredParamTypes, triggeredParamValues, triggeredReturnValue, triggeredThrowable);
    }
  }

  /**
   * Passes each string it receives in writeEntireMessage to the agent log as one entry.
   */
  private static final class LogFileWriter extends BufferedWriter {

    @Override
    public void writeEntireMessage(String str) {
      AgentNatives.messageToLogFile(str);
    }
  }

  /**
   * Posts each string it receives in writeEntireMessage to Messages under the title "Trigger".
   */
  private static final class MessagesTableWriter extends BufferedWriter {

    @Override
    public void writeEntireMessage(String str) {
      Messages.message("Trigger", str, "");
    }
  }

  /**
   * Writes each piece at once and ends each message with a newline; it buffers nothing.
   */
  private static final class StdoutWriter extends Writer {

    @Override
    public void write(String str) {
      AgentNatives.messageToStdout(str);
    }

    @Override
    public void endMessage() {
      AgentNatives.messageToStdout("\n");
    }
  }

  /**
   * Same as StdoutWriter, but sends every piece to stderr.
   */
  private static final class StderrWriter extends Writer {

    @Override
    public void write(String str) {
      AgentNatives.messageToStderr(str);
    }

    @Override
    public void endMessage() {
      AgentNatives.messageToStderr("\n");
    }
  }

  /**
   * An inner, not static, class, because it reads myOutput from the enclosing action. The stream
   * is opened on first write and kept for every later message.
   */
  private final class FileWriter extends Writer {

    @Nullable
    private OutputStreamWriter myStream;

    @Override
    public void write(String str) {
      // The triggers output directory must be set; Asserts.requireNotEmpty checks this before any
      // path is built.
      final File outDirFile = new File(Asserts.requireNotEmpty(Core.ourTriggersOutDir));
      // A relative path is resolved under the directory: "logs/a.txt" under "/out" gives
      // "/out/logs/a.txt". An absolute path is kept as given and still goes through the same
      // check.
      final File outputFile = new File(myOutput).isAbsolute() ? new File(myOutput) : new File(outDirFile, myOutput);
      try {
        // The check and the opening happen only while no stream exists; a refused path leaves
        // myStream null, so each later write checks and logs again.
        if (myStream == null) {
          // Text is dropped with a log entry unless FileUtil.isParent accepts outDirFile as a
          // parent of the target.
          if (!FileUtil.isParent(outDirFile, outputFile)) {
            AgentNatives.errorToLogFile("Not allowed to write to file " + outputFile);
            return;
          }
          // The directories are made and the file is opened through the canonical form of the
          // path.
          final File file = outputFile.getCanonicalFile();
          FileUtil.mkdirsSafe(file.getParentFile());
          // Opened in append mode, so text from earlier runs stays, and encoded as UTF-8.
          myStream = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file, true)), Strings.UTF_8);
        }
        myStream.write(str);
      } catch (IOException e) {
        // A failed open or write is only logged; the message piece is lost and the trigger goes
        // on.
        AgentNatives.errorToLogFile("Cannot write to file " + outputFile, e);
      }
    }

    @Override
    public void endMessage() {
      // If no stream was ever opened, for example because the path was refused, the message gets
      // no newline and no flush.
      if (myStream == null)
        return;
      try {
        myStream.write("\n");
        // Flushing after each message puts complete messages in the file, even though the stream
        // is buffered.
        myStream.flush();
      } catch (IOException e) {
        AgentNatives.errorToLogFile("Cannot write to file " + myOutput, e);
      }
    }
  }
}
