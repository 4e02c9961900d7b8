/*
 * Ties a file or directory to a Closeable, so that a try-with-resources block removes it when the
 * block ends. fromPath builds one around a newly created temporary directory.
 */
package com.alvero.files2;

import com.alvero.files.FileUtils;
import com.alvero.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class DeletingFile implements Closeable
{
	private final @NotNull File file;
	
	public DeletingFile(final @NotNull File file)
	{
		super();
		
		this.file = file;
	}
	
	public @NotNull File getFile()
	{
		return this.file;
	}
	
	@Override
	public void close()
	{
		final File f = this.file;
		
		// A failed recursive delete is only logged as a warning, so close never throws and never
		// reports failure to the caller.
		if (!FileUtils.deleteRecursively(f))
		{
			Logger.warn("Cannot delete; file=" + f);
		}
	}
	
	public static DeletingFile fromPath(final @NotNull String s) throws IOException
	{
		return new DeletingFile(FileUtils.createTempDirectory(s));
	}
}
