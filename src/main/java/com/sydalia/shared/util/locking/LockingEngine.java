package com.sydalia.shared.util.locking;

import java.io.File;
import java.util.HashMap;

/**
 * Gives one SafeFile per file, so every thread that locks a file locks the same object, however
 * the path was spelled ("a/../b" and "b" are one file).
 */
public class LockingEngine
{
    private static HashMap<String, SafeFile> m_files = new HashMap<String, SafeFile>();

    public static synchronized SafeFile get(String fileName)
    {
        String path = new File(fileName).getAbsoluteFile().toPath().normalize().toString();
        SafeFile file = m_files.get(path);
        if (file == null)
        {
            file = new SafeFile(fileName);
            m_files.put(path, file);
        }
        return file;
    }
}
