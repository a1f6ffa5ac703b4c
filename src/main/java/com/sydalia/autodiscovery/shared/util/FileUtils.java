package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A class providing a collection of static helper methods that allow the writing or 
 * reading of data to a file
 */
public class FileUtils {
	/**
	 * Serves as both the read chunk and the BufferedInputStream size in addFileToZip.
	 */
	private static final int ZIP_READ_BUFFER = 2048;
	/**
	 * Regex class that matches any ASCII punctuation or whitespace character, so dots and path
	 * separators are replaced as well.
	 */
	public static final String FILE_NAME_SPECIAL_CHARS = "[\\p{Punct}\\s]";  // All special chars
	private static final AtomicLong UNIQUE_NAMES = new AtomicLong();


	/**
     * Generate unique name
     * used for creating unique file names.
     * 
     * @return String the unique name
     */
    public static String generateUniqueFileName()
    {
    	// The suffix is the time in milliseconds and a count of the names given out, so one thread
    	// never gets the same name twice.
    	long startTime = System.currentTimeMillis();
        // get the name of the current thread
    	String threadName = Thread.currentThread().getName();
    	// ensure thread name does not contain invalid characters for a file-name
    	threadName = getSafeFileName(threadName);

        // 1. create first part of file name
        // 2. add underscore, the timestamp and the count

        return "ad-tmp_" + threadName + "_" + startTime + "_" + UNIQUE_NAMES.incrementAndGet();

    }

    
    /**
     * Given a file-name prefix that might contain special or invalid characters 
     * this method will generate a valid (safe) file-name prefix
     *    "\\~`!@#$%^&*?/-+.,+;{}()"; 
     * @param originalName
     * @return the name with every punctuation or whitespace character replaced by '_'
     */  
    public static String getSafeFileName(String originalName)
    {
        // Example: "pool-1 thread.2" becomes "pool_1_thread_2". A null name throws
        // NullPointerException.
        return originalName.replaceAll(FILE_NAME_SPECIAL_CHARS, "_");
    }

    
    /**
     * Converts a given file to String
     *
     * @param fileName The file name
     * @return The string that represents the file content
     */
    public static String convertFileToString(String fileName) throws IOException
    {
    	BufferedReader br = null;
        try {
		    int chunkSize = 4*1024;
			// Decodes as UTF-8 whatever the platform default is. An empty file gives "". Errors
			// while closing are ignored, so only read errors reach the caller.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8") );
            char[] cbuf = new char[chunkSize];
			StringBuffer buff = new StringBuffer(chunkSize);
			int numOfChars = br.read(cbuf, 0, chunkSize);
			while (numOfChars > 0)
			{
			    buff.append(cbuf, 0, numOfChars); 
			    numOfChars = br.read(cbuf, 0, chunkSize);
			}
            return buff.toString();
        } finally {
        	if (br != null)
        	{
        		try {br.close();}
        		catch (Exception e) {} // ignore exceptions when closing
        	}
        }
    }

    /**
     * Write a given string to a file.
     *
     * @param resultToWrite The string to preserve in a file
     * @param fileName The name of the file where the result is preserved
     */
    public static void writeStringToFile(String resultToWrite, String fileName) throws IOException
    {
    	FileWriter fw = null;
        // FileWriter uses the platform default charset and replaces any existing content.
        fw = new FileWriter(fileName);
        try {
            fw.write(resultToWrite.toCharArray());
            fw.flush();
        } finally {
            fw.close();
        }
    }

  
    
    /**
     * Delete the folder
     *
     * @param folderName The folder full path
     */
    public static void deleteFolder(String folderName)
    {
        // Children are deleted first because File.delete fails on a non-empty directory. Failures
        // are ignored. A plain file path is deleted directly, and a missing path does nothing.
        File dir = new File(folderName);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                deleteFolder(new File(dir, children[i]).getPath());

            }
        }
        dir.delete();
    }

    /**
     * Delete the file
     *
     * @param fileName Full path of file
     */
    public static void deleteFile(String fileName)
    {
        File file = new File(fileName);
        // Directories are left alone, and the result of delete is ignored.
        if(file.isFile() && file.exists())
        {
            file.delete();
        }
        
    }

    public static boolean createFolder(String folderName)
    {
        File dir = new File(folderName);
        // mkdirs also returns false when the directory already exists.
        return dir.mkdirs();
    }


    /**
     * The resource is copied as text into createInDir under its last path component. For example,
     * "conf/a.xml" lands there as "a.xml", overwriting an existing file. A missing resource leaves
     * file null and throws.
     */
    public static File readFileFromJar(String fileName, String createInDir) throws IOException
    {
        InputStream fileIS = null;
        File file = null;
        fileIS = (InputStream)ResourceUtils.getResource(fileName, null);
        if (fileIS != null)
        {
            // read the file from the jar and write it into the file on FS
            Writer tmpWriter = new StringWriter();
            StringUtils.readInputStreamToWriter(fileIS, tmpWriter);

            String tmpFileName = extractFileNameFromFullPath(fileName);
            // name of the file under the destination dir
            String fullFileName = createInDir + File.separator + tmpFileName;
            file = new File(fullFileName);
            if (!file.exists())
                file.createNewFile();
            FileUtils.writeStringToFile(tmpWriter.toString(), fullFileName);
        }
        if (file == null)
            throw new IOException("unable to load file from jar! Filename: " + fileName + " Target dir: " + createInDir);
        return file;
    }

    /*
     * given a name of a file (full path), return the path.
     * '/' is used as delimiter if present, otherwise '\'
     * @param fullFileName	the path+filename
     * @return the path to the file
     */
    public static String getPathFromFullPath(String fullFileName)
    {
        // '/' wins over '\', so "c:\a/b\c" gives "c:\a". A name with neither separator gives "",
        // and so does "/x".
        String delim = "/";
        int lastIndexOfDelim = fullFileName.lastIndexOf(delim);
        String rcPath = "";
        if(lastIndexOfDelim < 0)
        {
            delim = "\\";
            lastIndexOfDelim = fullFileName.lastIndexOf(delim);
        }
        if(lastIndexOfDelim >= 0)
            rcPath = fullFileName.substring(0, lastIndexOfDelim);
        return rcPath;
    }


    /*
    *extract file name from full path 
    @param fullFileName is a full name of a file: drive:\foo1\foo2\foo3
    @return the name of the file in the full path name 
     */
    public static String extractFileNameFromFullPath(String fullFileName)
    {
        // '/' wins over '\'. split drops trailing empty parts, so "a/b/" gives "b". A name made
        // only of separators, such as "/", splits to an empty array and throws
        // ArrayIndexOutOfBoundsException.
        String[] folders;
        if(fullFileName.indexOf("/")>-1)
            folders = fullFileName.split("/");
        else if(fullFileName.indexOf("\\")>-1)
            folders = fullFileName.split("\\\\");
        else
            folders = new String[] {fullFileName};
        return folders[folders.length-1];
    }
    
    public static File[] getFilesInDirectory(String dirName)
    {
        
        File nfsDirectory = new File(dirName);
        File[] files = null;
        if(nfsDirectory.isDirectory()) 
            files = nfsDirectory.listFiles();      
        // Returns null when dirName is not a directory.
        return files;
    }
    
     
    /**
     * Unlike getPathFromFullPath, '\' wins here, so "a/b\c/d" gives "a/b".
     */
    public static String getRelativeFolderFromFile(String fileName)
    {
        
        String path = "";
        int index = fileName.lastIndexOf("\\"); 
        if(index >= 0)
        {
            path = fileName.substring(0,index);
        }
        else
        {
            index = fileName.lastIndexOf("/"); 
            if(index >= 0)
            {
                path = fileName.substring(0,index);
            }
           
        }
        return path; 
    }
    
    
    /**
     * Given a file name in UNIX or Windows format, resolve the "." and ".."
     * elements and return the compacted path. Windows paths are converted
     * to lower case with '\' as separator and an upper case drive letter.
     * @param  fileName the path+file name
     * @return the compacted path
     * @throws IOException if the file name cannot be compacted
     */
    public static String getCompactPath(String fileName) throws IOException
    {
        // Windows form is chosen when the prefix is a drive or UNC prefix, or when there is no "/"
        // root and the name contains a '\'. For example, "c:/Dir/./x/../File" becomes
        // "C:\dir\file" and "/a/b/../c" becomes "/a/c".
        String compactPath = null;
        String filePrefix = "";
        String fileSeparator = null;
        String fileSeparatorRegex = null;
        int fileOSType = -1; // 1 = UNIX, 2 = Windows
        try {
            filePrefix = getFilePrefix(fileName, true);
            if (!filePrefix.equals("/") && (!filePrefix.equals("") || fileName.indexOf("\\") != -1))
            {
                fileOSType = 2;
                fileSeparator = "\\";
                fileSeparatorRegex = "\\\\";
                filePrefix = StringUtils.replaceAll(filePrefix, ":/", ":\\");
            } else {
                fileOSType = 1;
                fileSeparator = "/";
                fileSeparatorRegex = "/";
            }
            // Replacing ":/" with ":\" keeps the prefix length, so this offset still matches the
            // original name.
            String fileWithoutPrefix = fileName.substring(filePrefix.length());
            if (fileOSType == 2)
            {
                fileWithoutPrefix = StringUtils.replaceAll(fileWithoutPrefix, "/", "\\");
                fileWithoutPrefix = EnhancedString.lower(fileWithoutPrefix);
            }
            String[] fileWithoutPrefixTokens = fileWithoutPrefix.split(fileSeparatorRegex);
            for (int i = 0; i < fileWithoutPrefixTokens.length; i++)
            {
                if (fileWithoutPrefixTokens[i].equals("."))
                {
                    fileWithoutPrefixTokens[i] = null;
                }
                else if (fileWithoutPrefixTokens[i].equals(".."))
                {
                    // drop ".." together with the closest preceding element that was not dropped yet
                    fileWithoutPrefixTokens[i] = null;
                    int previousTokenIndex;
                    // Walks back over tokens already dropped, stopping at index 0. A ".." in the
                    // first token makes the index -1, which throws and is reported as an invalid
                    // filename.
                    for (previousTokenIndex = i - 1; fileWithoutPrefixTokens[previousTokenIndex] == null
                            && previousTokenIndex > 0; previousTokenIndex--) {}
                    if (fileWithoutPrefixTokens[previousTokenIndex] == null)
                    {
                        throw new IOException("Invalid filename: " + fileName);
                    }
                    fileWithoutPrefixTokens[previousTokenIndex] = null;
                }
            }
            // Empty tokens from doubled separators are kept, so "/a//b" stays "/a//b". If every
            // token is dropped, only the prefix remains and its last character is cut below, so
            // "/a/.." gives "".
            StringBuffer canonicalPathSB = new StringBuffer(filePrefix);
            for (int i = 0; i < fileWithoutPrefixTokens.length; i++)
            {
                if (fileWithoutPrefixTokens[i] != null)
                {
                    canonicalPathSB.append(fileWithoutPrefixTokens[i]).append(fileSeparator);
                }
            }
            // remove the trailing separator
            compactPath = canonicalPathSB.substring(0, canonicalPathSB.length() - 1);
            return compactPath;
        } catch (Throwable t)
        {
            // Any failure, including the index errors above, reaches the caller as this
            // IOException.
            throw new IOException("Invalid filename: " + fileName);
        }
    }
    
    
    /**
     * Given a file name in any format (UNIX or Windows)
     * extract the file system prefix (if any).
     * In a UNIX operating system any path starts with a '/' character
     * and in a Windows operating system any path starts with a 
     * drive letter and a colon, for example: c:/
     * @param  fileName the path+file name
     * @return a String that represents the prefix or an empty string.
     */
    public static String getFilePrefix(String fileName, boolean getCanonicalForm)
    {
        // A single leading '\' gets no prefix. The drive pattern needs one character, a colon and
        // a separator, so "c:file" and "c:" get no prefix. The canonical form upper-cases the
        // drive letter but keeps the separator, so "d:/x" gives "D:/".
        String filePrefix = "";
        if (fileName.startsWith("/"))
        {
            filePrefix = "/"; // UNIX root file system
        }
        else if (fileName.startsWith("\\\\"))
        {
            // UNC file name
            filePrefix = "\\\\";
        }
        else // WINDOWS, check for pattern of ?:\ or ?:/
        {
            String driveLetterPrefixRegex = ".:[\\\\/].*"; 
            if (fileName.matches(driveLetterPrefixRegex) == true)
            {
                // this file is "specific" to some drive, for example "c:\"
                if (getCanonicalForm)  // This is usually done for Windows canonical form
                {
                    // convert drive letter to capital letter
                    filePrefix = EnhancedString.upper(fileName.substring(0,1)) + fileName.substring(1,3);
                } else {
                    filePrefix = fileName.substring(0,3);
                }
            }
            // otherwise filePrefix = empty string
        }
        return filePrefix;
    }
    
    
    public static String getPathSeperatorByOs(String osType)
    {
        String rcPathSeperator;
        // Only the exact, case-sensitive "unix" selects '/'. Any other value selects '\'.
        if(osType.equals("unix"))   
          rcPathSeperator = "/";
        else 
          rcPathSeperator = "\\";
        return rcPathSeperator;
       
    }
   
    public static String convertPathByOsType(String osType, String path)
    {
        String rcPath;
        // Same rule as getPathSeperatorByOs. "a\b/c" becomes "a/b/c" for "unix" and "a\b\c" for
        // anything else.
        if(osType.equals("unix")) // unix is running -- change the '\' to '/' in the folder name
          rcPath = StringUtils.replaceAll(path,"\\","/");
        else // windows in running -- change '/' to '\'
          rcPath = StringUtils.replaceAll(path,"/","\\");
        return rcPath;
    }  

    
    
    
    /**
     * Given a file name in or format (UNIX or Windows)
     * extract the file system prefix (if any).
     * In a UNIX operating system any path starts with a '/' character
     * and in a Windows operating system any path starts with a 
     * drive letter and a colon, for example: c:\
     * @param  fileName the path+file name
     * @return a String that represents the prefix or an empty string.
     */
    public static String getFilePrefix(String fileName)
    {
        // Keeps the drive letter's case.
        return getFilePrefix(fileName, false);
    }
    
    /**
     * This function adds the file to the zip
     * @param zipOutputStream the zip output stream
     * @param fileName the file name to add to the zip
     */
    public static void addFileToZip(ZipOutputStream zipOutputStream, String fileName) throws IOException
    {
        BufferedInputStream  origin = null;
        FileInputStream     fi = null;
        byte data[] = new byte[ZIP_READ_BUFFER];

        // check if 'fileName' is actually a directory. if it's
        // then what we do is that when we get the names of files within that
        // folder, we call addFileToZip() recursively.
        // in addition, we ignore files that are empty and files that are locked for read/write
        File f = new File(fileName);
        if (f.isDirectory())
        {
             // Only files get entries. A directory adds no entry of its own, so an empty directory
             // leaves nothing in the zip.
             String[] files = f.list(new ExcludeEmptyAndLockedFilesFilter());
             for (int i = 0; i < files.length; i++)
             {
                  addFileToZip(zipOutputStream, f.getPath() + File.separator + files[i]);
             }
             return;
        }

        try {
            fi = new FileInputStream(fileName);
            origin = new BufferedInputStream(fi, ZIP_READ_BUFFER);
            // zip the file. the file name will serve as the Entry name (that is, the way it will appear in the zip.
            ZipEntry entry = new ZipEntry(fileName);
            zipOutputStream.putNextEntry(entry);
            int count;
            while((count = origin.read(data, 0, ZIP_READ_BUFFER)) != -1)
            {
               zipOutputStream.write(data, 0, count);
            }
        } finally {
            if (origin != null)
            {
                origin.close();
            }
        }
    }


    /**
     * Extract the contents of a given zip file to the target directory.
     * Existing files are overwritten if contained in the zip.
     * @param fileToExtract the file to extract
     * @param fullPathTargetDir the full path of the directory to which the zip contents will be extracted.
     */
    @SuppressWarnings("unchecked")
    public static void extractZipToDirectory(File fileToExtract, String fullPathTargetDir) throws IOException
    {
        // Every entry path, parent directories included, goes through resolveZipEntry. One entry
        // outside the target dir throws and stops extraction, and the entries before it stay
        // written. Existing files are truncated and rewritten.
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(fileToExtract);
            Enumeration entries = zipFile.entries();

            ZipEntry entry = null;
            String entryName = null;
            String targetEntryDir = null;
            int lastIndexOfPath = -1;

            while(entries.hasMoreElements())
            {
                entry = (ZipEntry) entries.nextElement();
                entryName = entry.getName();
                if (entry.isDirectory())
                {
                    // create the directory under the target dir
                    resolveZipEntry(fullPathTargetDir, entryName).mkdirs();
                } else {
                    // Parent directories are created here because an archive need not hold a
                    // directory entry for each file's folder.
                    lastIndexOfPath = entryName.lastIndexOf("/");
                    if (lastIndexOfPath == -1)
                    {
                        // the entry may use Windows separators
                        lastIndexOfPath = entryName.lastIndexOf("\\");
                    }
                    if (lastIndexOfPath > -1)
                    {
                        targetEntryDir = entryName.substring(0, lastIndexOfPath);
                        resolveZipEntry(fullPathTargetDir, targetEntryDir).mkdirs();
                    }
                    File targetFile = resolveZipEntry(fullPathTargetDir, entryName);
                    // copyInputStream closes both the entry stream and the file stream.
                    copyInputStream(zipFile.getInputStream(entry),
                           new BufferedOutputStream(new FileOutputStream(targetFile)));
                }
            }
        } finally {
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                } catch (IOException e) {
                    // A close failure is only logged, so it never replaces an exception thrown by
                    // the loop.
                    ADLogger.ADTLogger.log(Level.INFO, "1006541", new Object[] {zipFile.getName()}, e);
                }
            }
        }
    }


    /**
     * Resolves a zip entry name under the target directory and makes sure
     * the result does not lie outside of that directory.
     */
    private static File resolveZipEntry(String targetDir, String entryName) throws IOException
    {
        // Both paths are canonical, so ".." and symbolic links are resolved before the check. With
        // target "/tmp/out", entry "a/b" gives "/tmp/out/a/b", while "../x" gives "/tmp/x" and is
        // rejected.
        File base = new File(targetDir + File.separatorChar).getCanonicalFile();
        File target = new File(targetDir + File.separatorChar + entryName).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as "/tmp/out2" from counting as inside
        // "/tmp/out". A root path already ends with one.
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath))
        {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return target;
    }


    /**
         * Reads the data from the input stream to the ouput stream, then closes both streams
         * @param in The input stream ZIP file
         * @param out The output stream file
         * @throws IOException IOException is thrown if reading or writing fails
         */
        public static final void copyInputStream(InputStream in, OutputStream out)
          throws IOException
        {
          byte[] buffer = new byte[1024];
          int len;

          // read returns -1 only at end of stream.
          try {
            while((len = in.read(buffer)) >= 0)
              out.write(buffer, 0, len);

            out.flush();
          } finally {
            try {
              in.close();
            } finally {
              out.close();
            }
          }
        }
    
}
