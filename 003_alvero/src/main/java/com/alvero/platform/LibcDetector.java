/*
 * Reports whether the current system uses musl libc and caches the answer after the first
 * detection. Non-Linux systems are always false. On Linux, /etc/os-release is checked for a known
 * distribution name first, and then the error-stream output of "ldd --version" is searched for
 * "musl libc". Errors in either check are logged, and detection moves on or ends in false.
 */
package com.alvero.platform;

import com.alvero.files.FileUtils;
import com.alvero.files.OsType;
import com.alvero.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.Nullable;

public final class LibcDetector {

    /**
     * Stays null until the first isMusl call, then holds the result for the rest of the process.
     */
    @Nullable
    private static Boolean muslCache;

    public static boolean isMusl() {
        if (muslCache == null) {
            muslCache = detectMusl();
        }
        return muslCache;
    }

    private static boolean detectMusl() {
        if (!OsType.getCurrent().isLinux()) {
            return false;
        }

        try {
            String osReleaseContent = FileUtils.readFileText(new File("/etc/os-release"));
            if (osReleaseContent.contains("Alpine") || osReleaseContent.contains("alpine")) {
                return true;
            }
        } catch (IOException e) {
            // A missing or unreadable os-release file is logged, and detection falls through to
            // the ldd check.
            Logger.error(e);
        }

        try {
            Process process = Runtime.getRuntime().exec("ldd --version");
            // the version is read from the error stream
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("musl libc")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure to run or read ldd, including its absence, is logged and leads to false.
            Logger.error(e);
        }

        return false;
    }

}
