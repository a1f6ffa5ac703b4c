package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.PsDateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

public class SupportUtil {
	public static String getRowColumn(Element result, String columnName) throws PssInternalException {

		try {
			return I3DbQuery.getRowColumn(result, columnName);
		}
		catch (RetrieverException e){
			throw new InfraException(e, "cannot get column (" + columnName + ") from query result");
		}
	}

	public static int countAffectedRows(Element result) throws PssInternalException {
		try {
			return I3DbQuery.countAffectedRows(result);
		}
		catch (RetrieverException e) {
			throw new InfraException(e,"cannot count affected rows");
		}
	}
	
	/**
	 * Add Hashtable into to Hashtable.
	 * @param toTable target Hashtable
	 * @param addTable source Hashtable
	 */
	public static <MyKey, MyValue> void addHashtable(Hashtable<MyKey, MyValue> toTable, Hashtable<MyKey, MyValue> addTable) {
		// Keys already in toTable are overwritten by the value from addTable.
		for (Iterator<MyKey> iter = addTable.keySet().iterator(); iter.hasNext(); ){
			MyKey key = iter.next();
			toTable.put(key, addTable.get(key));
		}
	}
	

	/**
	 * The close flags apply only when the copy completes. On an IOException neither stream is
	 * closed here.
	 */
	public static void copyStream(OutputStream target, InputStream source, boolean closeIS, boolean closeOS) throws PssInternalException{
		try {
			byte[] buffer = new byte[4096];
			int n;
			
			while ((n = source.read(buffer))!= -1) {
				target.write(buffer, 0, n);
			}
			if (closeIS) source.close();
			if (closeOS) target.close();
		}
		catch (IOException e){
			throw new InfraException(e, "error copying streams");
		}
	}

	/**
	 * Replace every instance of search string with replace string.
	 * @param str input string
	 * @param search string to replace
	 * @param replace new string
	 * @return replaced text
	 */
	public static String replaceText(String str, String search, String replace){
		// Without this check an empty search would match at the same position forever.
		if (search.length() == 0) return str;
		// continue searching after the inserted text so it is not replaced again
		int from = 0;
		while (true){
			int pos = str.indexOf(search, from);
			if (pos==-1) break;

			str = str.substring(0,pos) + replace + str.substring(pos + search.length());
			// For example, replacing "a" with "aa" in "aa" gives "aaaa" and stops.
			from = pos + replace.length();
		}
		return str;
	}
	
	public static void recurseMakeDir(String folder) throws PssInternalException {
		new EnhancedFile(folder).createFoldersForFile();
		
		File file = new File(folder);
		if (file.exists()) {
			return;
		}
		
		if( file.mkdirs() ) {
			// created
		}
		else {
			// mkdirs can fail because another thread created the folder first. Only a
			// still-missing folder is an error.
			if(file.exists()) {
				// folder already exists and someone just created it
			}
			else {
				throw new InfraException(null, "cannot create folder(" + folder + ")");
			}
		}
	}
	
	/**
	 * Create folder for file, the file itself is not created.
	 * @param file input file.
	 */
	public static void createFolderForFile(String file) throws PssInternalException {
		// The path must contain "/". Without one, substring is given -1 and throws.
		String folder = file.substring(0, file.lastIndexOf("/"));
		recurseMakeDir(folder);
	}
	
	/**
	 * Writing and then deleting a file checks that the path can be written. The delete result is
	 * ignored.
	 */
	public static void checkFile(String toFile) throws PssInternalException {
		SupportLogger.finer("checking file:" + toFile);
		new EnhancedFile(toFile).createWithTimestampData();
		new File(toFile).delete();
	}
	
	public static String getTimestampString(){
		long systemTime = System.currentTimeMillis();
		String date = PsDateFormat.format(systemTime);
		
		// Each '-', ':', ' ' and '.' becomes '_', so the value can be used in a file name.
		date = date.replace('-','_');
		date = date.replace(':','_');
		date = date.replace(' ','_');
		date = date.replace('.','_');
		
		return date;		
	}
	
	private static void addFolderToZip(ZipOutputStream Zout, File folder, String fileZipPath) throws PssInternalException {
		File[] files = folder.listFiles();
		// listFiles returns null for a non-folder or an I/O error. Such a folder adds nothing.
		if (files == null)
			return;
					
		for (int currentFileIndex = 0; currentFileIndex < files.length; currentFileIndex++){
			File currentFile = files[currentFileIndex];
			addFileToZip(Zout, currentFile, fileZipPath);
		} // for
	}
	
	private static void copyFileToStream(File file, OutputStream out) throws PssInternalException{
		FileInputStream in;
		
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			throw new InfraException(e, "cannot get file (" + file.getName() + ")");
		}
		
		// Closes the file but leaves the zip stream open for later entries.
		try {
			copyStream(out, in, true, false);
		}
		finally {
			try {
				in.close();
			}
			catch (IOException e) {
				// already closed or nothing more to release
			}
		}
	}
	
	private static void addFileToZip(ZipOutputStream Zout, File file, String fileZipPath) throws PssInternalException {
		// if file is a folder, add it to zip and exit
		if (file.isDirectory()){
			// Folders recurse with "name/" appended. An empty folder adds no entry.
			addFolderToZip(Zout, file, fileZipPath + file.getName() + "/");
			return;
		}
		
		// path and file name in zip
		String zipEntryName = fileZipPath + file.getName();
		
		//----- Create the ZIP item
		ZipEntry entry = new ZipEntry( zipEntryName );
		entry.setTime(file.lastModified());
		try {
			Zout.putNextEntry( entry );
		} catch (IOException e) {
			throw new InfraException(e, "cannot write zipentry for file (" + file.getName() + ")");
		}
		
		try {
			copyFileToStream(file, Zout);
		}
		catch (InfraException e) {
			throw new InfraException(e, "error while adding file(" + file.getPath() + ") to zip file");
		}
	}
	
	private static void addFolderToZip(ZipOutputStream Zout, String sourceFolder) throws PssInternalException {
		File folder = new File(sourceFolder);
		// Entries are relative to the source folder and prefixed "./", for example
		// servers/a/log.txt is stored as ./a/log.txt.
		addFolderToZip(Zout, folder, "./");
	}
	
	public static void makeZipAndDeleteSource(String zipName, String sourceFolder) throws PssInternalException {
		SupportLogger.fine("creating zip for folder " + sourceFolder);
		makeZip(zipName, sourceFolder);
		
		// remove source folder
		int lastSlash = sourceFolder.lastIndexOf('/');
		SupportLogger.fine("removing folder " + sourceFolder);
		// Deletes the parent of sourceFolder: for ./support/support_m_t/servers it removes
		// ./support/support_m_t. This runs only when makeZip did not throw.
		new LocalFilesUtility().deleteFileRecursive(sourceFolder.substring(0,lastSlash));
	}
	
	private static void makeZip(String zipName, String sourceFolder) throws PssInternalException {
		ZipOutputStream Zout;
		
		try {
			Zout = new ZipOutputStream(new FileOutputStream(zipName));
		} catch (IOException e) {
			throw new InfraException(e, "cannot create zip file(" + zipName + ")");
		}
		
		// After a failed add, the partial zip is closed and stays on disk. Close errors after a
		// failed add are only logged, and the add error is rethrown.
		try {
			addFolderToZip(Zout, sourceFolder);
			try {
			Zout.close();
			}
			catch (IOException e) {
				SupportLogger.fine(e, "Error in closing zip " + zipName);
				throw new InfraException(e, "cannot close zip file(" + zipName + ")");
			}
		} catch (InfraException e) {
			SupportLogger.fine(e, "Error in adding folder " + sourceFolder + " to zip " + zipName);
			try {
				Zout.close();
			}
			catch (IOException ioe) {
				SupportLogger.fine(ioe, "Error in closing zip " + zipName);
			}
			
			throw e; // throw origin exception
		}
	}
}
