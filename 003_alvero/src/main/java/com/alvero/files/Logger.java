/*
 * Echoes each message to standard output. When enabled, it also writes the message as a UTF-8 line
 * to settingsDir/log/log_<prefix>_<pid>.log and flushes after every message, so nothing waits in
 * the buffer.
 */
package com.alvero.files;

import com.alvero.util.Utils;
import com.alvero.ProfilerConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Logger {
    @Nullable private final BufferedOutputStream logStream;

    public Logger(@NotNull String prefix) {
        this(prefix, true);
    }

    public Logger(@NotNull String prefix, boolean enabled) {
        // Disabled loggers keep a null stream and only print to standard output.
        if (!enabled) {
            logStream = null;
            return;
        }

        int pid = Utils.currentPid();

        File logDir = new File(ProfilerConfig.settingsDir, "log");
        FileUtils.ensureDirectory(logDir);

        File logFile = new File(logDir, "log_" + prefix + "_" + pid + ".log");
        try {
            // Without append mode, FileOutputStream truncates an earlier file with the same prefix
            // and pid. Open failures surface as RuntimeException.
            logStream = new BufferedOutputStream(new FileOutputStream(logFile));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        log(FlagReader.javaHome.getKey() + "=" + FlagReader.javaHome);
    }

    public void log(@NotNull String s) {
        //noinspection UseOfSystemOutOrSystemErr
        System.out.println(s);
        if (null != logStream) try {
            logStream.write(StringUtils.getUtf8Bytes(s));
            logStream.write('\n');
            logStream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
