/*
 * Holds the informer package's string constants: the name of the query definition file that
 * FailuresDbAccess passes to I3DbQuery and I3DbResultSetQuery, followed by a set of mode and event
 * codes.
 */
package com.sydalia.infra.informer;

public class InformerConsts {

	/**
	 * Every named query run through FailuresDbAccess, such as getFailuresIndications or
	 * DeleteFailureIndication, is looked up in this file.
	 */
	public static final String QUERIES_FILE = "in_informer.xml";
	/**
	 * Mode values mix hyphens and underscores, and a value can differ in style from its constant
	 * name, so code comparing raw strings must use the exact value, for example MOVE-PW-DB rather
	 * than MOVE_PW_DB.
	 */
	public final static String MODE_CLUSTER = "CLUSTER";
	public final static String MODE_APPTIER_UPDATE = "APPTIER_UPDATE"; 
	public static final String MODE_ENVIRONMENT_SETTINGS = "ENVIRONMENT_SETTINGS";
	public static final String MODE_ENVIRONMENT_UPDATE = "ENVIRONMENT_UPDATE";
	public static final String ENVIRONMENTS_CONNECTION_REMOVED = "ENVIRONMENTS_CONNECTION_REMOVED";
	public static final String ENVIRONMENTS_CONNECTION_ADDED = "ENVIRONMENTS_CONNECTION_ADDED";
	public static final String MODE_MOVE_PW_DB = "MOVE-PW-DB";
	public static final String MODE_MOVE_FOCALPOINT = "MOVE-FOCALPOINT";
	public final static String MODE_INSTALL = "INSTALL";
	public final static String MODE_UNINSTALL = "UNINSTALL";
	public static final String MODE_REINSTALL = "REINSTALL";
	public final static String MODE_INSTALL_FOCAL = "INSTALL_FOCAL";
	public final static String MODE_UNINSTALL_FOCAL = "UNINSTALL_FOCAL";
	public final static String MODE_REINSTALL_FOCAL = "REINSTALL_FOCAL";
	public final static String MODE_REUSE_INSTANCE_ID = "REUSE-INSTANCE-ID";
	public static final String MODE_SETTINGS = "SETTINGS";
	public static final String MODE_RELOCATE_SERVER = "RELOCATE-SERVER";
	public final static String MODE_RENAME_SERVER = "RENAME-SERVER";
	public final static String MODE_RENAME_SERVER_START = "RENAME-SERVER-START"; 
	public final static String MODE_RENAME_SERVER_FULL_NAME = "RENAME-SERVER-FULL-NAME"; 
	public final static String MODE_ATTACH = "ATTACH"; 
	public final static String MODE_ATTACH_ON_MAIN = "ATTACH-ON-MAIN"; 
	public final static String MODE_DETACH = "DETACH"; 
	public final static String MODE_GROUPING_UPDATE = "GROUPING_UPDATE"; 
	public final static String MODE_LOCATIONS_UPDATE = "LOCATIONS_UPDATE"; 
	public static final String MODE_SLA_UPDATE = "SLA_UPDATE";
	public static final String MODE_USER_SITEMAP_UPDATE = "USER_SITEMAP_UPDATE";
	public static final String MODE_SLICE_SIZE_SETTINGS = "SLICE_SIZE_SETTINGS";
	
}
