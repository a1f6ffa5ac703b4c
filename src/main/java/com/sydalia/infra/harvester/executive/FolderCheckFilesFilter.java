package com.sydalia.infra.harvester.executive;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only data files that have a stamp file beside them with the same base name.
 */
public class FolderCheckFilesFilter implements FilenameFilter{

	private String m_dataExtension;
	private String m_stampExtension;
	
	
	  public FolderCheckFilesFilter(String dataExtension, String stampExtension) {
          m_dataExtension = dataExtension;
          m_stampExtension = stampExtension;
	  }

	  /**
	   * Tests if a specified file should be included in a file list, i.e. only files
	   * with the data extension that have a matching stamp file are included.
	   *
	   * @param name The name of the file.
	   * @return <code>true</code> if and only if the name should be
	   * included in the file list; <code>false</code> otherwise.
	   */
	  @Override
	  public boolean accept(File dir, String name) {
	    File currFile = new File(dir, name);
	    /** Check if this file is data file (by checking if it has the data extension) */
	    if(currFile.getPath().endsWith(m_dataExtension)){
	    	/** Check if there is a pertinent file which has the stamp extension */
	    	String stampFileName = currFile.getPath().substring(0, currFile.getPath().length() - (m_dataExtension.length()+1));
	    	stampFileName += "." + m_stampExtension;
	    	File stampFile = new File(stampFileName);
	    	if(stampFile.exists()){
	    		return true;
	    	}
	    	else{
	    		return false;
	    	}
	    }
	    else{
		  return false;
	    }
	   }
	}
