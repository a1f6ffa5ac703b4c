/*
 * Keeps a process-wide root folder, used to build file paths. A value passed to setRootFolder
 * takes precedence. Otherwise, the first getter call reads the I3_ROOT_FOLDER system property,
 * falls back to EnhancedFile's current folder, and caches the result.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;

public class CommunicationRootFolder
{
    private static String rootFolder;
    private static boolean readProperty = false;
    /**
     * wasSet stays false when only the property was read, so rootFolderWasSet reports explicit
     * setting only.
     */
    private static boolean wasSet = false;
    
    public static void setRootFolder(String folder)
    {
        rootFolder = folder;
        wasSet = true;
    }
    
    public static boolean rootFolderWasSet()
    {
        return wasSet;
    }

    private static void check()
    {
        // Once a folder has been set or the property read, the property is not looked up again.
        if(!wasSet && !readProperty)
            getProperty();
    }
    
    public static String getFullPath(String file)
    {
        check();
        
        // The file argument is appended after a platform separator; for example, folder "/a" and
        // file "b.xml" give "/a/b.xml" on Unix.
        return rootFolder + File.separator + file;
    }
    
    public static String getRootFolder()
    {
        check();
        
        return rootFolder;
    }

    private static void getProperty()
    {
        String val = System.getProperty("I3_ROOT_FOLDER");
        if(val != null)
            rootFolder = val;
        else
            rootFolder = EnhancedFile.getCurrentFolder();
        
        readProperty = true;
    }
}
