/*
 * Holds the installation root folder for the process and resolves it lazily. An explicit
 * setRootFolder wins; otherwise the first lookup reads the I3_ROOT_FOLDER system property or falls
 * back to the current working directory.
 */
package com.sydalia.shared.communication;

import java.io.File;

/**
 * 
 * Manages the root folder path constant.
 */

public class CommunicationRootFolder {

	private static String rootFolder;
	private static boolean readProperty = false;
	private static boolean wasSet = false;
	
	public static void setRootFolder(String folder) {
		
		CommunicationRootFolder.rootFolder = folder;
		CommunicationRootFolder.wasSet = true;
	}
	
	public static boolean rootFolderWasSet() {
		
		return wasSet;
	}

	/**
	 * Runs the property lookup at most once. After that, or after an explicit set, the stored
	 * value is returned as is, so later changes to the system property are ignored.
	 */
	private static void check() {
		
		if ( CommunicationRootFolder.wasSet || CommunicationRootFolder.readProperty) {
			return;
		}
		
		CommunicationRootFolder.getProperty();
	}
	
	/**
	 * With root /opt/app, "infra" yields /opt/app/infra on Unix.
	 */
	public static String getFullPath(String file) {
	
		CommunicationRootFolder.check();
		return (CommunicationRootFolder.rootFolder + File.separator + file);
	}
	
	public static String getRootFolder() {
		
		CommunicationRootFolder.check();
		return CommunicationRootFolder.rootFolder;
		
	}
	
	/**
	 * reads the root folder from the I3_ROOT_FOLDER system property,
	 * and uses the current directory if it is not set.
	 */
	private static void getProperty() {
		
		CommunicationRootFolder.readProperty = true;
		String val1 = System.getProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY);
		
		if( val1 != null ) {
			CommunicationRootFolder.rootFolder = val1;
		}
		else	{			CommunicationRootFolder.rootFolder =  System.getProperty("user.dir");		}
	}
	

}
