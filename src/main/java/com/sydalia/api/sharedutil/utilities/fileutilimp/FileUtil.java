package com.sydalia.api.sharedutil.utilities.fileutilimp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtil
{
	/**
	 * The size of every file under the directory, subdirectories included. A missing directory
	 * gives 0.
	 */
	public static long getDirectoryTotalSizeInBytes(String directoryPath)
	{
		return getSize(new File(directoryPath));
	}

	private static long getSize(File file)
	{
		if (file.isFile())
		{
			return file.length();
		}
		long total = 0;
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				total += getSize(child);
			}
		}
		return total;
	}

	/**
	 * True when the directory holds at least maxFiles entries or at least maxDirSize bytes. A limit
	 * of 0 or less is not checked.
	 */
	public static boolean isDirectoryReachMaxCapacity(String directoryPath, long maxFiles, long maxDirSize)
	{
		File dir = new File(directoryPath);
		String[] names = dir.list();
		if (names == null)
		{
			return false;
		}
		if (maxFiles > 0 && names.length >= maxFiles)
		{
			return true;
		}
		if (maxDirSize > 0 && getDirectoryTotalSizeInBytes(directoryPath) >= maxDirSize)
		{
			return true;
		}
		return false;
	}

	/**
	 * Makes room for one more file: deletes the oldest files whose names end with the extension,
	 * until the directory is below both limits or no such file is left.
	 */
	public static void handleDirectoryOutOfCapacity(String directoryPath, String extension, long maxFiles, long maxDirSize)
	{
		File dir = new File(directoryPath);
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		List<File> candidates = new ArrayList<File>();
		for (File file : files)
		{
			if (file.isFile() && file.getName().endsWith(extension))
			{
				candidates.add(file);
			}
		}
		File[] sorted = candidates.toArray(new File[candidates.size()]);
		Arrays.sort(sorted, new Comparator<File>()
		{
			public int compare(File f1, File f2)
			{
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		for (File oldest : sorted)
		{
			if (!isDirectoryReachMaxCapacity(directoryPath, maxFiles, maxDirSize))
			{
				return;
			}
			oldest.delete();
		}
	}
}
