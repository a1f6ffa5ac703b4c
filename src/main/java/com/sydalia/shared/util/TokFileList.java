package com.sydalia.shared.util;

import java.io.File;

/**
 * This class returns a list of files in a given directory, suited to
 * a specified starter and ender.
 */
public class TokFileList 
{
    private File lookUpDir;
    private String starter;
    private String ender;
    private boolean isCaseSensitive;

    /**
     * A constructor which receives a lookUpPath and an ender, and uses an
     * empty starter.
     * @param   lookUpPath the path in which to look up the files.
     */
	public TokFileList(String lookUpPath, String _ender) 
	{
		// isCaseSensitive keeps its default of false, the same as with the three-argument
		// constructor.
		lookUpDir = new File(lookUpPath);
		starter = "";
		ender = _ender;
	}

    /**
     * Another constructor, which gets all 3 values, to be a little more specific.
     * @param   lookUpPath the path in which to look up the files.
     * @param   _starter gets the starter string which should be in all files.
     * @param   _ender gets the ender string which should be in all files, 
     * right before the type ending (".tsv", for example).
     */
	public TokFileList(String lookUpPath, String _starter, String _ender) 
	{
		lookUpDir = new File(lookUpPath);
		starter = _starter;
		ender = _ender;
		isCaseSensitive = false;
	}

    /**
     * Another constructor, which gets all 3 values and a boolean value,
     * to be a little more specific.
     * @param   lookUpPath the path in which to look up the files.
     * @param   _starter gets the starter string which should be in all files.
     * @param   _ender gets the ender string which should be in all files, 
     * right before the type ending (".tsv", for example).
     * @param   _isCaseSensitive a boolean value, which should be used if
     * the search is case sensitive.
     */
	// TODO: Make use of this constructor to do case-sensitive file list. 
	public TokFileList(String lookUpPath, String _starter, String _ender, boolean _isCaseSensitive) 
	{
		lookUpDir = new File(lookUpPath);
		starter = _starter;
		ender = _ender;
		isCaseSensitive = _isCaseSensitive;
	}

	/** 
	 * All members will be nulled upon finalization.
	 * @throws Throwable Whatever happens
	 */
	protected void finalize() throws Throwable {
		// Runs only once the object is unreachable, so fileList() is never called after this.
		lookUpDir = null;
		super.finalize();
	}

	/**
	 * The method used to retrieve the list, using
     * the TokFilenameFilter.
	 * @return  The matching files.
	 * @aliases fileNameList
	 */
	public File[] fileList()
	{
		// File.listFiles returns null, not an empty array, when the path is not a directory or an
		// I/O error occurs. Callers must check for null.
		return lookUpDir.listFiles(new TokFilenameFilter(starter, ender, isCaseSensitive));
	}
	
}
