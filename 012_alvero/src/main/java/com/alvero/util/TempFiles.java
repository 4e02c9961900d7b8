/*
 * Creates and lists marker files in a single temp directory that is chosen once and then cached.
 * Files are named by a prefix plus a port number and are deleted when the JVM exits.
 */
package com.alvero.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public final class TempFiles {
    public static final String IDE_DIR_NAME = ".yjp_ide";
    public static final String UI_FILE_PREFIX = ".yjp_ui_20161012_";

    public static File createTempFile(final String prefix, final int port) {
        if (prefix == null)
            throw new IllegalArgumentException("Parameter 1 must not be null");

        try {
            // The name is the prefix followed by the port; createNewFile reports an existing file
            // only through its return value, which is ignored, so an existing file is simply
            // reused.
            File f = new File(getDirectory(), prefix + port);
            f.createNewFile();
            f.deleteOnExit();
            return f;
        } catch (Exception e) {
            // Any failure, such as an unwritable directory, returns null instead of throwing.
            return null;
        }
    }

    /**
     * No order guaranteed
     */
    public static File[] listFilesWithPrefix(final String prefix) {
        File[] children = getDirectory().listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Only regular files whose names start with the prefix are kept.
                return pathname.isFile() && pathname.getName().startsWith(prefix);
            }
        });

        ArrayList tmp = new ArrayList();
        // listFiles returns null when the directory cannot be read; that case gives an empty
        // array.
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    tmp.add(child);
                }
            }
        }
        return (File[]) tmp.toArray(new File[tmp.size()]);
    }

    private static File cachedDir;

    /**
     * Prefers /tmp on non-Windows if it is a writable directory, otherwise FileUtil.getTempDir().
     * The choice is cached unsynchronized and throws if both are null.
     */
    public static File getDirectory() {
        // The cached directory is read again into a local, so the value that was checked is the
        // value returned.
        if (cachedDir != null) {
            File cachedDir1 = cachedDir;
            if (cachedDir1 != null) {
                return cachedDir1;
            }
        } else {
            File found = null;
            if (!Os.getCurrent().isWindows()) {
                File file = new File("/tmp");
                if (file.isDirectory() && file.canWrite()) {
                    found = file;
                }
            }
            // /tmp is preferred when it is a writable directory on a non-Windows system; otherwise
            // FileUtil.getTempDir() is used.
            cachedDir = (File) Coalesce.firstNonNull(found, FileUtil.getTempDir());

            File cachedDir11 = cachedDir;
            if (cachedDir11 != null) {
                return cachedDir11;
            }
        }
        throw new IllegalStateException("Method must not return null");
    }
}
