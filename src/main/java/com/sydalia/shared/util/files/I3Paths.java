/*
 * Collects the installation's folder and file locations as constants. Each one is built by joining
 * a parent constant with a segment that starts with /, so everything hangs off ROOT, the relative
 * folder . that resolves against the process's working folder. Paths use forward slashes.
 * toOsFormat turns a path into the local separator style, and toNoPrefix strips the leading ./ to
 * leave a plain relative path.
 */
package com.sydalia.shared.util.files;

public class I3Paths
{
	// Multiuse paths
	public static final String ROOT = ".";
	/**
	 * An example of the chaining: DBMS_QUERIES resolves to
	 * ./products/dbms/files/predefined_queries.
	 */
	public static final String PRODUCTS = ROOT + "/products";
	public static final String DMBS_FILES = PRODUCTS + "/dbms/files";
	public static final String DBMS_QUERIES = DMBS_FILES + "/predefined_queries";
	public static final String DBMS_TABLES = DMBS_FILES + "/tables_definition";
	public static final String DBMS_TMP = DMBS_FILES + "/tmp";
	public static final String INFRA = ROOT + "/infra";
	public static final String INFRA_BACKUP = INFRA + "/backup";
	public static final String INFRA_CLUSTER = INFRA + "/cluster";
	public static final String INFRA_DORMANT = INFRA + "/dormant";
	/**
	 * The three indication constants name files, not folders, inside the dormant folder.
	 */
	public static final String INFRA_DORMANT_INDICATION_EXIST = INFRA_DORMANT + "/exist.ind";
	public static final String INFRA_DORMANT_INDICATION_COMPLETE = INFRA_DORMANT + "/complete.ind";
	public static final String INFRA_DORMANT_INDICATION_FAIL = INFRA_DORMANT + "/fail.ind";
	public static final String INFRA_LOGGER = INFRA + "/logger";
	public static final String INFRA_LOGGER_C = INFRA_LOGGER + "/c-logger";
	public static final String INFRA_LOGGER_C_CACHE = INFRA_LOGGER_C + "/cache";
	public static final String INFRA_LISTENER = INFRA + "/listener";
	public static final String INFRA_LISTENER_ALIAS = INFRA_LISTENER + "/alias";
	public static final String INFRA_LISTENER_ETC = INFRA_LISTENER + "/etc";
	/**
	 * RELAY_INDICATION and CRYPT sit under the listener etc folder, for example
	 * ./infra/listener/etc/relay_indication.
	 */
	public static final String INFRA_LISTENER_RELAY_INDICATION = INFRA_LISTENER_ETC + "/relay_indication";
	public static final String INFRA_LISTENER_CRYPT = INFRA_LISTENER_ETC + "/crypt";
	public static final String INFRA_STS = INFRA + "/sts";
	public static final String INFRA_STS_DELETE = INFRA_STS + "/delete";
	public static final String INFRA_PASSWORDS = INFRA + "/passwords";
	public static final String INFRA_PATCH_SCRIPTS = INFRA + "/patch-scripts";
	public static final String INFRA_RENAME_MOVE = INFRA + "/rename_move";
	public static final String INFRA_ROLLBACK = INFRA + "/rollback";
	public static final String INFRA_SENTRY = INFRA + "/sentry";
	public static final String INFRA_SENTRY_AGENTS = INFRA_SENTRY + "/agents";
	public static final String INFRA_SENTRY_BROKEN = INFRA_SENTRY + "/broken";
	public static final String INFRA_SECURITY = INFRA + "/security";
	public static final String INFRA_SECURITY_RSA = INFRA_SECURITY + "/rsa";

	public static final String I3FP = PRODUCTS + "/i3fp";
	public static final String I3FP_FM = I3FP + "/fm";
	public static final String I3FP_SECURITY = I3FP + "/security";
	public static final String I3FP_SECURITY_ETC = I3FP_SECURITY + "/etc";
	public static final String I3FP_SECURITY_PASSWORDS_FIRST_START = I3FP_SECURITY_ETC + "/first_start";
	public static final String I3FP_SECURITY_COMMUNICATION_FIRST_START = I3FP_SECURITY_ETC + "/first_start_communication";

	public static final String INFRA_PSIN_SERVICE = INFRA + "/psin_service";
	/**
	 * This is a file path: ./infra/psin_service/authentication.xml.
	 */
	public static final String INFRA_SERVICE_AUTHENTICATION = INFRA_PSIN_SERVICE + "/authentication.xml";

	public static final String INFRA_BIN = INFRA + "/bin";

	public static final String I3FP_BIN = I3FP + "/bin";
	public static final String I3FP_CLUSTER = I3FP + "/cluster";
	public static final String I3FP_DB = I3FP + "/db";
	/**
	 * These three name files inside ./products/i3fp/db rather than folders.
	 */
	public static final String I3FP_INFRA_SCRIPT = I3FP_DB + "/infra.script";
	public static final String I3FP_INFRA_DB_PROPERTIES = I3FP_DB + "/infra.properties";
	public static final String I3FP_INFRA_LOG = I3FP_DB + "/infra.log";
	public static final String I3FP_EVENTS = I3FP + "/events";
	public static final String I3FP_BACKUP = I3FP + "/backup";
	/**
	 * Points at the jaas.config file itself, not at the login folder.
	 */
	public static final String I3FP_LOGIN = I3FP + "/login/jaas.config";
	public static final String I3FP_TMP = I3FP + "/tmp";

	public static final String I3FP_MAIN = I3FP + "/main";
	/**
	 * Written out from I3FP rather than from I3FP_MAIN, but the result is the same
	 * ./products/i3fp/main/backup.
	 */
	public static final String I3FP_MAIN_BACKUP = I3FP + "/main/backup";

	public static final String I3FP_STS = I3FP + "/sts";

	public static final String I3FP_SDK = I3FP + "/sdk";
	public static final String I3FP_SYNC = I3FP + "/sync";

	public static final String I3FP_INSTALL = I3FP + "/install";

	public static final String I3FP_REGISTRY = I3FP + "/registry";
	public static final String I3FP_DIALOGS = I3FP + "/dialogs";
	public static final String I3FP_LOCAL_CONFIGURATION = I3FP + "/local_configuration";
	public static final String I3FP_UPDATE = I3FP + "/update";
	public static final String I3FP_UPDATE_TEMP = I3FP_UPDATE + "/temp";
	public static final String I3FP_UPDATE_COMMIT = I3FP_UPDATE + "/commit";
	public static final String I3FP_UPDATE_RESTART = I3FP_UPDATE + "/restart";
	public static final String I3FP_UPDATES_INDICATION = I3FP_UPDATE + "/indication";
	public static final String I3FP_UPGRADE = I3FP + "/upgrade";
	public static final String I3FP_UPGRADE_DB = I3FP_UPGRADE + "/db";
	/**
	 * Same file names as the I3FP_DB entries, but located under ./products/i3fp/upgrade/db.
	 */
	public static final String I3FP_UPGRADE_INFRA_SCRIPT = I3FP_UPGRADE_DB + "/infra.script";
	public static final String I3FP_UPGRADE_INFRA_LOG = I3FP_UPGRADE_DB + "/infra.log";

	/**
	 * The main database files live at ./products/i3fp/main/db/main.script and main.log.
	 */
	public static final String MAIN_DB = I3FP_MAIN + "/db";
	public static final String MAIN_SCRIPT = MAIN_DB + "/main.script";
	public static final String MAIN_LOG = MAIN_DB + "/main.log";

	public static final String MAIN_REGISTRY_SPECIFIC = I3FP_MAIN + "/registry_proxies";


	/**
	 * Not built on ROOT, so it carries no ./ prefix and is a bare relative name.
	 */
	public static final String DISTRIBUTION = "distribution";
	

	/**
	 * Uses the secure form, so paths starting with . keep their prefix and others gain ./. On
	 * Windows ./infra/bin becomes .\infra\bin; elsewhere the path is unchanged apart from losing
	 * any trailing slash.
	 */
	public static String toOsFormat( String standardPath )
	{
		return new EnhancedFile( standardPath ).getStandardName( true, true );
	}

	/**
	 * Drops the first two characters of a path starting with ROOT, turning ./infra into infra. The
	 * paths . and ./ are too short and come back unchanged, as does any path that does not start
	 * with a dot.
	 */
	public static String toNoPrefix( String fullPath )
	{
		if( fullPath.startsWith( ROOT ) && ( fullPath.length() > 2 ) )
		{
			fullPath = fullPath.substring( 2 );
		}
		return fullPath;
	}
}
