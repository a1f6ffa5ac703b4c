package com.sydalia.shared.logger;

import com.belderex.util.logging.FileHandler;

import java.io.File;
import java.io.IOException;

/**
 * A file handler that keeps writing to the one file it is given. When that file is over the limit,
 * it is renamed to the core handler's rotated name (index and time before the extension) and a new
 * file is started under the given name.
 */
public class FileHandlerExt extends FileHandler
{
    public FileHandlerExt(String fileName, int limit, int count) throws IOException
    {
        super(fileName, limit, count);
    }

    /**
     * @return the name of the file written
     */
    public String getFileName()
    {
        return (fileName != null) ? fileName : pattern;
    }

    @Override
    protected String allocateFileName() throws Exception
    {
        return pattern;
    }

    /**
     * Moves an over-limit file aside before opening the file for writing.
     */
    @Override
    public File newFile(String fileName) throws Exception
    {
        File current = new File(fileName);
        if (limit > 0 && current.length() > limit)
            current.renameTo(new File(super.allocateFileName()));
        return super.newFile(fileName);
    }
}
