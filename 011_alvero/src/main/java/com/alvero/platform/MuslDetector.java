/*
 * Decides once whether the host runs musl libc and keeps the answer in a static field. It first
 * looks for "Alpine" or "alpine" in /etc/os-release, then scans the error stream of `ldd
 * --version` for "musl libc". Non-Unix hosts and any probe failure count as not musl.
 */
package com.alvero.platform;

import com.alvero.util.FileUtils;
import com.alvero.util.Settings;
import com.alvero.util.log.ErrorLog;
import com.alvero.preconditions.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MuslDetector {

    /**
     * Null until the first isMusl call, then holds the result for the life of the class, so the
     * file and process probes run once.
     */
    private static @Nullable Boolean cached;

    public static boolean isMusl() {
        if (cached == null) {
            cached = detectMusl();
        }
        return cached;
    }

    private static boolean detectMusl() {
        // Non-Unix hosts return false without reading files or starting a process.
        if (!Settings.getInstance().isUnix()) {
            return false;
        }
        try {
            String releaseFileContents = FileUtils.readFile(new File("/etc/os-release"));
            if (releaseFileContents.contains("Alpine") || releaseFileContents.contains("alpine")) {
                return true;
            }
        } catch (IOException e) {
            // A missing or unreadable os-release is logged, and detection falls through to the ldd
            // probe instead of returning.
            ErrorLog.report(e);
        }
        try {
            // musl's ldd prints its version banner to stderr
            Process process = Runtime.getRuntime().exec("ldd --version");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("musl libc")) {
                        return true;
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure to start ldd or read its output is logged and ends in false.
            ErrorLog.report(exception);
        }
        return false;
    }
}
