package com.sydalia.api.retriever.FocalPoint;

import java.io.File;
import java.io.IOException;

/**
 * The log and trace files of the API retriever, in the folder of FocalPointConfig.
 */
public class ISLogger
{
	public static final String LOG_FILE = "apiretriever.log";
	public static final String TRACE_FILE = "apiretriever.trace";

	/**
	 * Creates the log and trace files when they do not exist yet. FocalPointConfig must be
	 * initialized first.
	 */
	public static synchronized void initialize() throws IOException
	{
		String folder = FocalPointConfig.getFolder();
		create(new File(folder + LOG_FILE));
		create(new File(folder + TRACE_FILE));
	}

	private static void create(File file) throws IOException
	{
		if (!file.exists() && !file.createNewFile())
			throw new IOException("cannot create " + file.getPath());
	}
}
