/*
 * Creates a new, uniquely named empty file for a snapshot. Macros in the name format are expanded
 * with the application name, date, time and process id; a number is then added when needed,
 * written as name(n) on Windows and name-n elsewhere, followed by the extension.
 * createSnapshotFile repeats tryCreateSnapshotFileAtomically until one attempt creates a file with
 * File.createNewFile, so concurrent creators cannot end up with the same file. An existing file
 * with the same name plus .mirror.hprof blocks a name just as the file itself does.
 */
package com.alvero.util;

import com.alvero.Constants;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SnapshotFileCreator {
    public static final String MIRROR_HPROF = ".mirror.hprof";
    public static final String MACRO_APP_NAME = "{app_name}";
    public static final String MACRO_DATE = "{date}";
    public static final String MACRO_DATE_TIME = "{datetime}";
    public static final String MACRO_PID = "{pid}";

    @NotNull
    public static final String DEFAULT_SNAPSHOT_NAME_FORMAT =
        MACRO_APP_NAME + "-" + MACRO_DATE;

    private static final boolean USE_PARENTHESES = Constants.OS_WINDOWS;

    @NotNull
    public static File createSnapshotFile(@NotNull String snapshotNameFormat,
            @NotNull File directory,
            @NotNull String appName,
            int pid,
            @NotNull String extension)
    {
        if (snapshotNameFormat == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (directory == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (appName == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (extension == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        // retry until a not yet existing file has been created
        while (true) {
            // Each attempt re-checks the directory and throws PresentableException when it is
            // missing or unwritable, so the loop only repeats after a name was taken between
            // listing and creation.
            File f = tryCreateSnapshotFileAtomically(snapshotNameFormat, directory, appName, pid, extension);
            if (f != null) {
                if (f == null) {
                    throw new IllegalStateException("Method must not return null");
                }
                return f;
            }
        }

    }

    /**
     * Locale.US keeps the digits ASCII whatever the default locale; a new formatter per call
     * avoids sharing a SimpleDateFormat between threads.
     */
    private static String getDateForSnapshotFileName() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String getDateTimeForSnapshotFileName() {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
    }

    private static String expandSnapshotNameMacros(@NotNull String nameWithMacros,
            @NotNull String appName, int pid)
    {
        if (nameWithMacros == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (appName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // The app name is made file-safe once for both {app_name} and {sessionname}, and the whole
        // expanded name goes through toFileNamePart again, covering the format's literal text too.
        // Strings.notEmpty is given DEFAULT_SNAPSHOT_NAME_FORMAT as the fallback for the format.
        String appNameFilePart = FileUtil.toFileNamePart(appName);
        String name = Strings.replaceMultiple(Strings.notEmpty(nameWithMacros, SnapshotFileCreator.DEFAULT_SNAPSHOT_NAME_FORMAT),
                MACRO_APP_NAME, appNameFilePart,
                "{sessionname}", appNameFilePart,
                MACRO_DATE, getDateForSnapshotFileName(),
                MACRO_DATE_TIME, getDateTimeForSnapshotFileName(),
                MACRO_PID, Integer.toString(pid));
        return FileUtil.toFileNamePart(name);
    }

    /**
     * @param name - without extension
     * @param number - non-negative. if 0, '-<number>' is not appended
     */
    @NotNull
    private static String getFileName(String name, int number, String extension) {
        // For name snap and extension .ext, number 0 gives snap.ext, and 3 gives snap(3).ext on
        // Windows and snap-3.ext elsewhere.
        if (number == 0) {
            String result;
            name = name + extension;
            result = name;
            if (result == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return result;
        } else if (USE_PARENTHESES) {
            String result;
            name = name + "(" + number + ")" + extension;
            result = name;
            if (result == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return result;
        } else {
            String result;
            name = name + "-" + number + extension;
            result = name;
            if (result == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return result;
        }
    }

    @Nullable
    private static File tryCreateSnapshotFileAtomically(@NotNull String snapshotNameFormat,
            @NotNull File directory, @NotNull String appName, int pid, @NotNull String extension)
    {
        if (snapshotNameFormat == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (directory == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (appName == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (extension == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        if (!directory.isDirectory()) {
            throw new PresentableException("Bad directory: " + FileUtil.normalize(directory) +
                    "\n\nPlease check 'Settings | Snapshot Directory...'");
        }
        if (!directory.canWrite()) {
            throw new PresentableException("No write access to the directory: " + FileUtil.normalize(directory) +
                    "\n\nPlease check 'Settings | Snapshot Directory...'");
        }
        String fileNameExpanded = expandSnapshotNameMacros(snapshotNameFormat, appName, pid);
        File[] files = directory.listFiles();
        File file;
        // listFiles returns null when the directory cannot be read; numbers are then probed from 0
        // upwards, skipping each name whose file or mirror exists, until createNewFile succeeds or
        // throws.
        if (files == null) {
            for (int number = 0; ; number++) {
                file = new File(directory, getFileName(fileNameExpanded, number, extension));
                try {
                    if (!new File(file.getPath() + MIRROR_HPROF).exists() && file.createNewFile()) {
                        return file;
                    }
                } catch (IOException e) {
                    // Creation failures become PresentableException carrying the file path, with
                    // the IOException as cause.
                    throw new PresentableException("Snapshot file could not be created: " + file, e);
                }
            }
        } else {
            // Otherwise the listing is scanned for the highest number in use: off Windows, with
            // snap.ext, snap-3.ext and snap-1.ext.mirror.hprof present, maxFound is 3 and
            // snap-4.ext is tried. Gaps are not reused, and a suffix that Strings.parseInt maps to
            // -1 leaves the maximum as it is; with no match, maxFound stays -1 and the plain name
            // is used.
            int maxFound = -1;
            String str1 = USE_PARENTHESES ? fileNameExpanded + "(" : fileNameExpanded + "-";
            String str2 = USE_PARENTHESES ? ")" + extension : extension;
            final String baseName = getFileName(fileNameExpanded, 0, extension);
            for (File f : files) {
                // Mirror files are stripped to their base name so they count as the snapshot they
                // belong to.
                String fName = Strings.cutPostfix(f.getName(), MIRROR_HPROF);
                if (fName.equals(baseName)) {
                    maxFound = Math.max(maxFound, 0);
                } else if (fName.startsWith(str1) && fName.endsWith(str2)) {
                    String number = fName.substring(str1.length(), fName.length() - str2.length());
                    int i = Strings.parseInt(number, -1);
                    maxFound = Math.max(i, maxFound);
                }
            }
            file = new File(directory, getFileName(fileNameExpanded, maxFound + 1, extension));
            try {
                // Only one name is tried per listing; null tells createSnapshotFile to list again,
                // which happens when the mirror exists or createNewFile reports the file already
                // present.
                return new File(file.getPath() + MIRROR_HPROF).exists() ? null : file.createNewFile() ? file : null;
            } catch (IOException e) {
                throw new PresentableException("Snapshot file could not be created: " + file, e);
            }
        }
    }
}
