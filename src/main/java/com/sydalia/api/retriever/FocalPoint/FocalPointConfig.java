package com.sydalia.api.retriever.FocalPoint;

import java.io.File;
import java.io.IOException;

/**
 * The folder of the API retriever on the i3 FocalPoint: its settings, log and trace files live
 * there. Set once at startup by initialize.
 */
public class FocalPointConfig
{
	private static String s_folder = null;

	/**
	 * @param folder the API retriever folder; it must end with the file separator. It is created
	 *            when missing.
	 */
	public static synchronized void initialize(String folder) throws IOException
	{
		if (!folder.endsWith(File.separator) && !folder.endsWith("/"))
			throw new IOException("API retriever folder (" + folder + ") must end with a file separator");
		File dir = new File(folder);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot create API retriever folder (" + folder + ")");
		s_folder = folder;
	}

	/**
	 * @return the folder given to initialize, ending with a separator
	 */
	public static synchronized String getFolder() throws IOException
	{
		if (s_folder == null)
			throw new IOException("API retriever configuration not initialized");
		return s_folder;
	}
}
