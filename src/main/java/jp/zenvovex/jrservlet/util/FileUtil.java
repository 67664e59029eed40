/*
 * Static file helpers for renaming, deleting and creating parent directories, each turning a false
 * result from java.io.File into an IOException.
 */
package jp.zenvovex.jrservlet.util;

import java.io.File;
import java.io.IOException;

public class FileUtil
{
	private FileUtil(){}

	public static void rename(String fromFileName, String toFileName)
	throws java.io.IOException
	{
		// Equal names return at once; otherwise the target deletion below would remove the source
		// itself.
		if(fromFileName.equals(toFileName))
			return;
		File fromFile = new File(fromFileName);
		// A missing source is silently ignored, with no exception thrown.
		if(fromFile.exists())
		{
			File toFile = new File(toFileName);
			// An existing target is deleted first so the rename replaces it; if renameTo then
			// fails, the old target is already gone.
			delete(toFile);
			
			if(!fromFile.renameTo(toFile))
				throw new java.io.IOException("Can not rename the file."+fromFileName+"->"+toFileName);
		}
	}
	public static void delete(String fileName)
	throws java.io.IOException
	{
		delete(new File(fileName));
	}
	public static void delete(File file)
	throws java.io.IOException
	{
		// A file that does not exist counts as deleted.
		if(file.exists())
			if(!file.delete())
				throw new java.io.IOException("Can not delete the file."+file.toString());
	}
	public static void mkdirParent(String fileName)
	throws java.io.IOException
	{
		mkdirParent(new File(fileName));
	}
	public static void mkdirParent(File file)
	throws java.io.IOException
	{
		File parentDir = file.getParentFile();
		// A path with no parent directory needs none.
		if(parentDir != null && !parentDir.exists())
			if(!parentDir.mkdirs())
				throw new java.io.IOException("Can not make the dirctory."+parentDir.toString());
	}
}
