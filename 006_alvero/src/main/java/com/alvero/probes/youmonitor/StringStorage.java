/*
 * Keeps an in-memory text log for one monitoring session. write appends each event's text to a
 * buffer guarded by the instance lock, and getOutputString reads that buffer under the same lock.
 * getEventId hands out ids made from the log id plus a running counter. writeToRepository saves
 * the whole buffer as UTF-8 to logs/<logId>.log under the given directory.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.FileUtil;
import com.alvero.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class StringStorage implements Storage {
  @NotNull
  private final StringBuilder myOutput;
  @NotNull private final String myLogId;
  @NotNull private final String mySessionId;

  @NotNull private final AtomicInteger myLogEventCounter = new AtomicInteger(0);

  public StringStorage(@Nullable String sessionId) {
    mySessionId = Strings.isNullOrEmpty(sessionId) ? UidGenerator.generateRandomString() : sessionId;
    String logPart = UidGenerator.generateRandomString();
    // A null or empty session id is replaced by a random one. The log id always appends a second
    // random part, so several logs of one session get distinct file names.
    myLogId = mySessionId + "." + logPart;
    myOutput = new StringBuilder();
  }

  public void writeToRepository(@NotNull File repository) throws IOException {
    File logDir = new File(repository, "logs");
    FileUtil.mkdirsSafe(logDir);
    File file = new File(logDir, myLogId + ".log");
    FileUtil.writeUtf8(file, getOutputString());
  }

  @NotNull
  public synchronized String getOutputString() {
    return myOutput.toString();
  }

  @Override
  public synchronized void write(@NotNull EventWriterBase.Event event) {
    myOutput.append(event.builder.toString());
  }

  @NotNull
  @Override
  public String getSessionId() {
    return mySessionId;
  }

  @NotNull
  @Override
  public String getLogId() {
    return myLogId;
  }

  @NotNull
  @Override
  public String getEventId() {
    // The counter starts at 0 and is incremented before use, so ids run 'S.L$1', 'S.L$2' and so
    // on, without repeats across threads.
    String id = myLogId + "$" + myLogEventCounter.incrementAndGet();
    return id;
  }
}
