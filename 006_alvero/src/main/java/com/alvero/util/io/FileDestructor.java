/*
 * Wraps a file or directory so that closing the wrapper deletes it; createTempDir makes a
 * temporary directory through FileUtil and wraps it, for use in try-with-resources.
 */
package com.alvero.util.io;

import com.alvero.asserts.NotNull;
import com.alvero.util.FileUtil;
import com.alvero.util.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class FileDestructor implements Closeable {

    @NotNull
    private final File myFile;

    public FileDestructor(@NotNull File file) {
        myFile = file;
    }

    @NotNull
    public File getFile() {
        return myFile;
    }

    @Override
    public void close() {
        // A failed delete is only logged as a warning, so close never throws and never interrupts
        // the block it ends.
        if (!FileUtil.delete(myFile)) {
            Logger.warning("Cannot delete; file=" + myFile);
        }
    }

    public static FileDestructor createTempDir(@NotNull String prefix) throws IOException {
        return new FileDestructor(FileUtil.createTempDir(prefix));
    }

}
