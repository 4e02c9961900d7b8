/*
 * Stores monitoring events in a per-session log file under the repository's logs directory,
 * appending each event's prebuilt text through a buffered UTF-8 writer. The constructor fixes the
 * session and log ids. write serialises events and tracks start/end nesting for optional
 * indentation. getEventId derives ids from the log id. Most events stay buffered until a
 * flush-triggering event arrives or closeOutputStream is called.
 */
package com.alvero.probes.youmonitor;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.FileUtil;
import com.alvero.util.Properties;
import com.alvero.util.Strings;
import com.alvero.util.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicInteger;

class LocalStorage implements Storage {
    /**
     * Indentation is off unless the yk.log.indent property is set to true.
     */
    private static final boolean ourLogWithIndent = Properties.getBooleanProperty("yk.log.indent", false);

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final OutputStreamWriter myOutput;
    /**
     * Current start/end nesting depth, changed only inside the synchronized write.
     */
    private int myLevel;
    @NotNull
    private final String myLogId;
    @NotNull
    private final String mySessionId;
    @NotNull
    private final AtomicInteger myLogEventCounter = new AtomicInteger(0);

    /**
     * A null or empty sessionId is replaced by a random one.
     */
    public LocalStorage(@NotNull String repository, @Nullable String sessionId) throws Exception {
        final File logDir = new File(repository, "logs");
        FileUtil.mkdirsSafe(logDir);
        mySessionId = Strings.isNullOrEmpty(sessionId) ? UidGenerator.generateRandomString() : sessionId;
        // Pick a log file name not used yet
        String num;
        File logFile;
        // Draws random suffixes until sessionId.suffix.log does not exist, and that same
        // sessionId.suffix becomes the log id.
        do {
            num = UidGenerator.generateRandomString();
            logFile = new File(logDir, mySessionId + "." + num + ".log");
        } while (logFile.exists());
        myLogId = mySessionId + "." + num;

        Logger.message("Log file: " + logFile);

        try {
            // The file is opened in append mode. Any failure is rethrown as a checked Exception
            // naming the file.
            myOutput = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(logFile, true)),
                    Strings.UTF_8);
        } catch (Throwable e) {
            throw new Exception("error: cannot create run log file: " + logFile.getPath(), e);
        }
    }

    void closeOutputStream() {
        try {
            myOutput.close();
        } catch (Throwable e) {
            Logger.error("Cannot close log file", e);
        }
    }

    private void indent(@NotNull OutputStreamWriter output) throws IOException {
        if (!ourLogWithIndent)
            return;
        for (int i = 0; i < myLevel; i++) {
            output.write("  ");
        }
    }

    @Override
    public synchronized void write(@NotNull final EventWriterBase.Event event) throws IOException {
        if (event.tag.equals("e")) {
            myLevel--;
        }
        indent(myOutput);
        myOutput.write(event.builder.toString());
        if (event.tag.equals("s")) {
            myLevel++;
        }
        // Only these event types force a flush; all others wait in the buffer.
        if (event.type.equals("") || event.type.equals("jvmExit") || event.type.equals("processStart") || event.type.equals("run")) {
            myOutput.flush();
        }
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
        // The counter starts at zero, so the first id is logId$1. AtomicInteger keeps ids unique
        // across threads without taking the write lock.
        final String s = myLogId + "$" + myLogEventCounter.incrementAndGet();
        return s;
    }
}
