/*
 * Holds fixed names and default paths for the backup module: zip prefixes and extension, source
 * folders for registry and database files, the destination folder, and a type label for each kind
 * of file. Each path is converted to the platform's separator form by I3Paths and ends with a
 * separator, so a file name can be appended directly.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.shared.util.files.I3Paths;

import java.io.File;

/**
 * This class contains some default parameters to be used during backup module.
 */
public class BackupParameters {

	// fixed prefixes for generating zip files
	public static final String DAILY_BACKUP_FILE_PREFIX = "daily_backup";
	public static final String BACKUP_FILE_PREFIX = "backup";
	public static final String ZIP_FILE_EXTENSION = ".zip";
	
	// other parameters
	public static final int DATA_BLOCK_SIZE = 1024*4;
	public static final String DEFAULT_REGISTRY_TEMP = "temporary";
	
	// default source paths
	public static final String DEFAULT_REGISTRY_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/registry")+File.separatorChar;
	/**
	 * Registry-specific files come from the main product's registry_proxies folder, not from the
	 * shared registry folder above.
	 */
	public static final String DEFAULT_REGISTRY_SPECIFIC_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/main/registry_proxies")+File.separatorChar; 
	public static final String DEFAULT_INFRA_DB_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/db")+File.separatorChar; 
	public static final String DEFAULT_MAIN_DB_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/main/db")+File.separatorChar; 
	public static final String DEFAULT_EVENTS_DB_SOURCE_PATH = I3Paths.toOsFormat("./products/i3fp/events")+File.separatorChar+File.separatorChar+"db"+File.separatorChar; 
	
	// default destination backup folder
	public static final String DEFAULT_BACKUP_FOLDER = I3Paths.toOsFormat("./products/i3fp/backup")+File.separatorChar;
	
	// default file types to backup
	public static final String DEFAULT_REGISTRY_FILE_TYPE = "registry";
	/**
	 * These labels pair with the source paths above, plus general_db, which has no default source
	 * path in this class.
	 */
	public static final String DEFAULT_REGISTRY_SPECIFIC_FILE_TYPE = "registry_specific";
	public static final String DEFAULT_INFRA_DB_FILE_TYPE = "i3fp_db";
	public static final String DEFAULT_MAIN_DB_FILE_TYPE = "main_db";
	public static final String DEFAULT_EVENTS_DB_FILE_TYPE = "events_db";
	public static final String DEFAULT_GENERAL_DB_FILE_TYPE = "general_db";
}
