/*
 * Wraps a directory created by FileUtils.createTempDirectory so it can be used in
 * try-with-resources. open creates the directory, getFile returns it, and close deletes it
 * recursively. If deletion fails, close logs a warning through Logger and does not throw.
 */
package com.alvero.i.files;

import com.alvero.checks.NotNull;
import com.alvero.util.FileUtils;
import com.alvero.i.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class TempFile implements Closeable
{
    @NotNull
    private final File file;

    public TempFile(@NotNull final File file)
    {
        if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        this.file = file;
    }

    @NotNull
    public File getFile()
    {
        final File out = this.file;

        if (out == null) throw new IllegalStateException("Method must not return null");

        return out;
    }

    @Override
    public void close()
    {
        final File file = this.file;

        if (!FileUtils.deleteRecursively(file))
        {
            Logger.logWarning("Cannot delete; file=" + file);
        }
    }

    /**
     * Any IOException from creating the directory propagates to the caller, and no TempFile is
     * built.
     */
    public static TempFile open(@NotNull final String fileName) throws IOException
    {
        if (fileName == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        final File file = FileUtils.createTempDirectory(fileName);

        return new TempFile(file);
    }
}
