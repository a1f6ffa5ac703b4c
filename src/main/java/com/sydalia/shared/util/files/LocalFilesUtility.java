package com.sydalia.shared.util.files;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Utility for local file operations
 */
public class LocalFilesUtility 
{
	/**
	 * Regular expressions matched against a bare file name, not its path, by deleteFileRecursive;
	 * a match keeps that entry from being deleted. Duplicate patterns collapse in the set.
	 */
	private HashSet<String> m_excludePatterns = new HashSet<String>();

	/**
	 * return all data from given file
	 * @param file
	 * @return file data
	 * @throws PssInternalException
	 */
	
	public String getAllFileData (File file) throws PssInternalException
	{
		try 
		{
			// create input stream for this file
			FileInputStream in = new FileInputStream(file);			
			EnhancedInputStream einStream = new EnhancedInputStream(in);
			return einStream.loadToString ();			
		} 
		catch (Exception e) 
		{
			// Any failure, including a missing file, is reported as InfraException carrying the
			// path.
			throw new InfraException (e, "failed loading file ("+file.getPath()+") data");
		}		
	}
	
	/**
	 * Copy file from one place to another
	 * @param from source location
	 * @param to destination location. Note: if the file already exists, it will be overrided
	 * @throws PssInternalException
	 */
	public void copyFile (String from, String to) throws PssInternalException
	{
	    // Defaults to copying the source's last-modified time onto the destination.
	    copyFile (from, to, true);
	}
	
   /**
     * Copy file from one place to another
     * @param from source location
     * @param to destination location. Note: if the file already exists, it will be overrided
     * @param updateTimeStamp
     *         force the to-file time-stamp to be identical to the time stamp of the source file.
     * @throws PssInternalException
     */
    public void copyFile (String from, String to, boolean updateTimeStamp) throws PssInternalException
    {
        copyFile (new File (from), new File (to), updateTimeStamp);
    }
				
    /**
     * Copy file from one place to another
     * @param from source file
     * @param to destination file. Note: if the file already exists, it will be overrided
     * @throws PssInternalException
     */
    public void copyFile (File from, File to) throws PssInternalException
    {
        copyFile (from, to, true);
    }
                    
	/**
	 * Copy file from one place to another
	 * @param from source file
	 * @param to destination file. Note: if the file already exists, it will be overrided
	 * @param updateTimeStamp
	 *         force the to-file time-stamp to be identical to the time stamp of the source file.
	 * @throws PssInternalException
	 */
	public void copyFile (File from, File to, boolean updateTimeStamp) throws PssInternalException
	{
	    try {
	        
	        FileInputStream in = new FileInputStream (from);
	        // Opening the output stream truncates an existing destination before any byte is
	        // copied, so a copy that fails midway can leave it partly written.
	        FileOutputStream out = new FileOutputStream (to);
	        EnhancedInputStream eIn = new EnhancedInputStream (in);
	        eIn.copyTo (out);
	        if (updateTimeStamp)
	        {
	            // The result of setLastModified is not checked; a time stamp that could not be set
	            // does not fail the copy.
	            to.setLastModified(from.lastModified());
	        }
	        
	    } catch (Exception e) {
	        throw new InfraException(e, "failed copying file ("+from.getPath()+") to ("+to.getPath()+")");
	    }
	}

    /**
     * Create a local file with the data.
     * @param file
     * @param fileContent
     * @throws PssInternalException
     */
    
    public void createFileWithData(File file, String fileContent) throws PssInternalException
    {
        try 
        {
            FileOutputStream out = new FileOutputStream (file);
            try
            {
                // Content is always written as UTF-8, whatever the platform default charset is.
                out.write (fileContent.getBytes("UTF-8"));
            }
            finally
            {
                out.close ();
            }
        } 
        catch (Exception e) 
        {
            throw new InfraException (e, "failed saving data to file ("+file.getPath()+")");
        }
    }
    

	/**
	 * Move file from one place to another
	 * @param fromLocation 
	 * @param toLocation
	 * @throws PssInternalException
	 */
	
	public void moveFile (String fromLocation, String toLocation) throws PssInternalException
	{
		// Exact string comparison only; without it the delete below would remove the source
		// itself.
		if (toLocation.equals(fromLocation))
			return;

		File toFile = new File (toLocation);
		try 
		{
			// Clears the destination so renameTo is not blocked by an existing file; a false
			// return, such as nothing to delete, is ignored.
			toFile.delete ();
		} 
		catch (Exception e) 
		{
			// a failed delete is ignored here
		}
		
		// try rename - rename may work just for files on same file-system. 
		File fromFile	= new File (fromLocation);
		boolean success = fromFile.renameTo (toFile);
		// if failed, copy and then remove the source instead
		if (! success)
		{			
			// The copy fallback also carries over the source's last-modified time.
			copyFile (fromLocation, toLocation);
			fromFile.delete ();
		}		
	}

	/**
     * Copy file from one place to another. If in source, there are some sub-directories, they will be created in the destination folder, too.
     * @param fromPath source path (might be a file name, or a full directory path)
     * @param toPath destination path (a file name if the source is a file, otherwise a folder name)
     * @param overrideExistence flag if to override existing files
     * @param secure     if 'true', the file name will be escaped (path-traversal attack) and/or normalised (to prevent multiple paths of same resource)
     * @throws PssInternalException
	 */
	public void copyFileRecursive (String fromPath, String toPath, boolean overrideExistence, boolean secure) throws PssInternalException
    {
	    copyFileRecursive(fromPath, toPath, overrideExistence, secure, false);
    }


    /**
     * Copy file from one place to another. If in source, there are some sub-directories, they will be created in the destination folder, too.
     * @param fromPath source path (might be a file name, or a full directory path)
     * @param toPath destination path (a file name if the source is a file, otherwise a folder name)
     * @param overrideExistence flag if to override existing files
     * @param secure     if 'true', the file name will be escaped (path-traversal attack) and/or normalised (to prevent multiple paths of same resource)
     * @param supportUncPath 
     *  whether to support unc path or not in normalizing the path
     * @throws PssInternalException
     */
    public void copyFileRecursive (String fromPath, String toPath, boolean overrideExistence, boolean secure, boolean supportUncPath) throws PssInternalException
    {
        // Only the source path is normalized; toPath is used as given.
        fromPath = new EnhancedFile(fromPath).getStandardName(secure, false, supportUncPath);
        File fromFile = new File(fromPath);
        
        if (!fromFile.exists()) 
        	throw new InfraException (null, "file "+fromFile.getAbsolutePath()+" does not exists");
        
        if (fromFile.isFile()) {
            // The parent folder is found by the last '/' only; a toPath that uses only '\' gets no
            // parent folder created here.
            int folderPosition = toPath.lastIndexOf('/');
            if (folderPosition != -1) {
                String toFolder = toPath.substring(0, folderPosition);
                new File(toFolder).mkdirs();
            }
            // With overrideExistence false, an existing destination file is left untouched, while
            // folders are always created and merged.
            if (!overrideExistence && new File(toPath).exists())
                return;
            copyFile(fromPath,toPath);
            return;
        }
        
        // create the new folder
        new File(toPath).mkdirs();
        
        // copy all files in fromPath to toPath
        String[] children = fromFile.list();
        for (int currentChild = 0; currentChild < children.length; currentChild++) {
            String currentName = children[currentChild];
            // Children are joined with '/', not File.separator, and each child path is normalized
            // again on entry.
            copyFileRecursive(fromPath + "/" + currentName, toPath + "/" + currentName, overrideExistence, secure, supportUncPath);
        }
    }

    /**
     * Delete a file or folder, including all it's subfolders recursivly.
     *
     * @param path
     * @throws PssInternalException 
     */
    public void deleteFileRecursive (String path) throws PssInternalException {

    	// Deletes the top path itself as well.
    	deleteFileRecursive(path, false);
    }

    /**
     * Delete a file or folder, including all it's subfolders recursivly.
     *
     * @param path
     *     The path to delete
     * @param leaveFolder
     *     If true, the path will only be used to recursivly delete the folder's sub-files. The path folder itself will not be deleted.
     * @throws PssInternalException 
     */
    public void deleteFileRecursive (String path, boolean leaveFolder) throws PssInternalException {
	    File file = new File(path);

	    if (file.isDirectory()) {
            String[] children = file.list();
            for (int currentChild = 0; currentChild < children.length; currentChild++) {
                String currentName = children[currentChild];
                // Recurses through the one-argument overload, so leaveFolder spares only the top
                // folder; everything below it is deleted.
                deleteFileRecursive(path + File.separator + currentName);
            }
	    }

	    // Exclusions are checked only when an entry is about to be deleted. Children are handled
	    // first, so a matching folder still loses its non-matching contents.
	    if (!leaveFolder) {
	    	// delete it, but first see if it's not in excluded list
	    	for (String excludeDeletePattern : this.m_excludePatterns) {
	    		// String.matches needs the whole name to match: ".*\\.log" keeps "a.log", but
	    		// "log" does not match it.
	    		if (file.getName().matches(excludeDeletePattern)) {
	    			return;
	    		}
	    	}
	    	
	    	// The result is ignored; a folder that still holds an excluded file is not empty and
	    	// stays.
	    	file.delete();
	    }
    }
    
    
	/**
	 * Add exclude-delete pattern to deleteFileRecursive()
	 * @param excludeDeletePattern
	 *  pattern that should not be deleted
	 */
	public void addExludeDeletePattern (String excludeDeletePattern) {
		this.m_excludePatterns.add (excludeDeletePattern);
	}
    
    /**
     * Extract a file in the local OS - can be used in case the file is "local" to the machine - 
     * it will do the extraction in the local side
     * @param filePath     the file to be extracted locally
     * @param toFolder  folder to extract the files into; may be null
     * @throws PssInternalException
     */
    public void extractFileLocal (String filePath, String toFolder) throws PssInternalException
    {
        LocalOsDetails os = new LocalOsDetails ();
        // The binary is found relative to the current working folder, so the call depends on where
        // the process was started.
        String cmdLine = 
            "." + os.getPathSeparator() + 
            "infra" + os.getPathSeparator() + 
            "bin" + os.getPathSeparator() + 
            "psin_file_new" + os.getBinaryExtension() + 
            " -manual -extract " + filePath + " -event install -exact-path";
                
        if (toFolder != null)
            cmdLine += " " + toFolder;
        
        // run and test the result
        CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles (cmdLine);
        command.run();
        String result = command.getAllResult();
        // Success is judged only by the output text: any occurrence of "failed" raises error 17561
        // with the full output attached.
        if (result.contains("failed"))
        {
            InfraException e = new InfraException (null, "extract failed");
            e.setErrorNumber(17561);    // "extract failed" error number
            e.setParameter ("name", filePath);
            e.setParameter ("error", result);
            throw e;
        }
    }
    
    /**
     * Utility to list the files in a directory according to last modification date order from newest to oldest
     * @param  path 
     *      the directory to list files of
     * @return 
     *      array containing the files in their last modified order
     * @throws  PssInternalException
     *      thrown in case the requested path is not a directory
     */
    public File[] listFilesByDate(String path) throws PssInternalException{
    	File directory = new File(path);
    	// check that the file is a directory
    	if (!directory.isDirectory()){
    		// Also thrown when the path does not exist.
    		throw new InfraException(null, "The given directory name '" + path + "' is not a directory or doesn't exist");
    	}
    	// holds the list of all file on file system
    	File[] allFiles= directory.listFiles();
    	// sort array by last modified desc
        Arrays.sort(allFiles, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2){
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        }); 
    	return allFiles;
		
    }
    
    /**
     * Returns absolute path of current folder.
     * @return local folder absolute path
     */
    public String getLocalFolderAbsolutePath()
    {
		String currentFolder = new File(".").getAbsolutePath();
		// strip the trailing separator and "."
		if (currentFolder.endsWith("."))
		{
			// Removes the separator and the dot, e.g. "/opt/app/." becomes "/opt/app", with no
			// trailing separator.
			currentFolder = currentFolder.substring(0, currentFolder.length() - 2);
		}
		return currentFolder;
    }

}
