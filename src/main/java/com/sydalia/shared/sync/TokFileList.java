/*
 * Lists the paths of files in one directory whose names pass a TokFilenameFilter built from the
 * given prefix and suffix, returning them in sorted order.
 */
package com.sydalia.shared.sync;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

public class TokFileList
{

    private File lookUpDir;
    private String starter;
    private String ender;

    public TokFileList(String lookUpPath, String _ender)
    {
        lookUpDir = new File(lookUpPath);
        starter = "";
        ender = _ender;
    }

    public TokFileList(String lookUpPath, String _starter, String _ender)
    {
        lookUpDir = new File(lookUpPath);
        starter = _starter;
        ender = _ender;
    }

    protected void finalize() throws Throwable
    {
        lookUpDir = null;
        super.finalize();
    }

    public Iterator fileList()
    {
        File[] files = lookUpDir.listFiles(new TokFilenameFilter(starter, ender));
        TreeSet sortedFiles = new TreeSet();

        // listFiles returns null when the directory does not exist or cannot be read, giving an
        // empty iterator; the TreeSet orders paths as plain strings, so "d/10.xml" precedes
        // "d/9.xml".
        if (files != null)
        {
            for (int i = 0; i < files.length; ++i)
                sortedFiles.add(files[i].getPath());
        }

        return sortedFiles.iterator();
    }
}
