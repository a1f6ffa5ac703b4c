package com.sydalia.shared.util.locking;

import java.io.File;
import java.util.HashMap;

/**
 * Gives one SafeFile per absolute path (the identity SafeFile compares by), so every thread that
 * locks a path locks the same object.
 */
public class LockingEngine
{
	private static HashMap<String, SafeFile> m_files = new HashMap<String, SafeFile>();

	public static synchronized SafeFile get(String fileName)
	{
		String path = new File(fileName).getAbsolutePath();
		SafeFile file = m_files.get(path);
		if (file == null)
		{
			file = new SafeFile(fileName);
			m_files.put(path, file);
		}
		return file;
	}
}
