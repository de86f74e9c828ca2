/*
 * Decides whether a file may be listed: filterFile climbs from the file to the root and rejects it
 * if any name on that path fails FILTER_HIDDEN_FILES.
 */
package com.lorvoro.library.common.dao;

import com.bn.nook.platform.PlatformIface;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

//==============================================================================
public final class LibraryViewHelper
{
	private static final File BUILTIN_STORAGE_DIR = PlatformIface.getBuiltinUserStorageDirectory();
	private static final Pattern sNookVideoFilenamePattern = Pattern
			.compile("Output_.*\\.wvm");

	//--------------------------------------------------------------------------
	public static boolean filterFile(File file)
	{
		// Example: for <builtin>/DCIM/a.jpg, a.jpg passes, then DCIM under built-in storage fails,
		// giving false; the file must be non-null.
		do
		{
			File parent = file.getParentFile();
			if (!FILTER_HIDDEN_FILES.accept(parent, file.getName()))
				return false;
			file = parent;
		} while (file != null);
		return true;
	}

	public static FilenameFilter FILTER_HIDDEN_FILES = new FilenameFilter()
	{
		@Override
		public boolean accept(File parent, String filename)
		{
			// find() matches anywhere in the name, so any name holding Output_ and a later .wvm is
			// hidden; the listed names count only directly under built-in storage.
			return !(filename.startsWith(".") ||
					((BUILTIN_STORAGE_DIR.equals(parent)) && 
					(filename.equals("B&N Downloads") ||
					filename.equals("LOST.DIR") ||
					filename.equals("Android") ||
					filename.equals("databases") ||
					filename.equals("DCIM") ||
					filename.equals("kdebug") ||
					filename.equals("albumthumbs") ||
					filename.equals("last_kmsg.txt")))) &&
					!sNookVideoFilenamePattern.matcher(filename).find();
		}
	};
}
