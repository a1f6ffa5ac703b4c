package com.sydalia.api.sharedutil.utilities.fileutilimp;

import java.io.File;

public class FileCleanupUtil
{
	/**
	 * Deletes files left behind in the directory: a file with the left extension whose partner
	 * with the same base name and the signature extension is gone, and which was last changed more
	 * than period ms ago. The extensions replace each other as name endings, so with "state" and "sig"
	 * "a.state" is kept while "a.sig" exists.
	 */
	public static void deleteLeftedFiles(String directoryPath, String leftExtension, String signatureExtension, long period)
	{
		File dir = new File(directoryPath);
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		long now = System.currentTimeMillis();
		for (File file : files)
		{
			String name = file.getName();
			if (!file.isFile() || !name.endsWith(leftExtension))
			{
				continue;
			}
			String base = name.substring(0, name.length() - leftExtension.length());
			File signature = new File(dir, base + signatureExtension);
			if (!signature.exists() && now - file.lastModified() > period)
			{
				file.delete();
			}
		}
	}
}
