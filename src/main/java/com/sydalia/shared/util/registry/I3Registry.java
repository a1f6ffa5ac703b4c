/*
 * Holds registry path constants built by string concatenation, so each one nests under its parent.
 * Most end in a slash so that a child name can be appended directly. Those without a trailing
 * slash name a single leaf element or a level that is not extended further, such as INFRA_VERSION,
 * INFRA_LOGGER_CONSTS, INFRA_SETUP_WITHOUT_SLASH and the installer edition entries.
 */
package com.sydalia.shared.util.registry;

public class I3Registry
{
	public static final String REGISTRY                 = "/registry/";
	public static final String SERVERS                  = REGISTRY + "servers/";

	public static final String PRODUCTS                 = REGISTRY + "products/";

	public static final String EXTERNAL                 = REGISTRY + "external/";
	/**
	 * Declared after EXTERNAL but built on PRODUCTS, giving "/registry/products/auto-discovery/".
	 */
	public static final String AUTO_DISCOVERY           = PRODUCTS + "auto-discovery/";

	/**
	 * Resolves to "/registry/products/infrastructure/", the base for every INFRA_ constant and for
	 * LOGIN, VIRTUALIZATION and STS.
	 */
	public static final String INFRA                    = PRODUCTS + "infrastructure/";
	public static final String INFRA_ACTION_ITEM        = INFRA + "action-item/";
	public static final String INFRA_ACTION_ITEM_USERS  = INFRA_ACTION_ITEM + "users/";
	public static final String INFRA_AGENTS             = INFRA + "agents/";
	public static final String INFRA_AGENTS_IVP         = INFRA_AGENTS + "ivp/";
	public static final String INFRA_AGENTS_SETTINGS    = INFRA_AGENTS + "settings/";
	public static final String INFRA_CLOCK_SETTINGS     = INFRA + "clock/settings/";
	public static final String INFRA_EDITOR             = INFRA + "editor/";
	public static final String INFRA_INFORMER           = INFRA + "informer/settings/";
	public static final String INFRA_INSTALLER          = INFRA + "installer/settings/";

	public static final String SECTION_EDITION          = "edition-password";
	/**
	 * A leaf path: "/registry/products/infrastructure/installer/settings/edition-password".
	 */
	public static final String INFRA_INSTALLER_EDITION  = INFRA_INSTALLER + SECTION_EDITION;
	public static final String INFRA_INSTALLER_EDITION_NICE  = INFRA_INSTALLER + "edition-nice";
	public static final String INFRA_INSTALLER_EDITION_UPGRADE  = INFRA_INSTALLER + "upgrade-edition-nice";
	public static final String INFRA_INSTALLER_EDITION_ORIGINAL  = INFRA_INSTALLER + "original-edition-nice";
	public static final String INFRA_BACKUP             = INFRA + "backup/settings/";
	public static final String INFRA_EVENTS             = INFRA + "events/settings/";
	public static final String INFRA_REQUESTS           = INFRA + "requests/settings/";
	public static final String INFRA_LICENSE            = INFRA + "license/settings/";
	/**
	 * Same level as INFRA_SETUP, but without the trailing slash.
	 */
	public static final String INFRA_SETUP_WITHOUT_SLASH= INFRA + "setup";
	public static final String INFRA_SETUP              = INFRA + "setup/";
	public static final String INFRA_SETUP_OLD          = INFRA + "setup_old";
	public static final String INFRA_THIN               = INFRA + "thin/";
	public static final String INFRA_THIN_SETTINGS      = INFRA_THIN + "settings/";
	public static final String INFRA_VERSION            = INFRA + "settings/infra-version";
	
	/**
	 * Sits under INFRA_LOGGER at "logger/settings/old/loggers/", a sibling branch of
	 * INFRA_LOGGER_LOGGERS rather than a child of it.
	 */
	public static final String INFRA_OLD_LOGGERS        = INFRA + "logger/settings/old/loggers/";

	public static final String INFRA_LOGGER             = INFRA + "logger/settings/";
	public static final String INFRA_LOGGER_LOGGERS     = INFRA_LOGGER + "loggers/";
	public static final String INFRA_LOGGER_CONSTS      = INFRA_LOGGER + "consts";

	public static final String INFRA_MAIN               = INFRA + "main/";

	public static final String INSTANCES 			    = REGISTRY + "instances/";

	public static final String CLUSTERS                 = REGISTRY + "clusters/";

	public static final String LOGIN 					= INFRA + "login/";

	public static final String LDAP 					= LOGIN + "ldap/";

	public static final String VIRTUALIZATION 			= INFRA + "virtualization/settings/";

	public static final String STS 						= INFRA + "sts/";


	public static final String JDBC 					= REGISTRY + "connection-pools/jdbc/";

	/**
	 * Resolves to "/registry/connection-pools/jdbc/pools/".
	 */
	public static final String POOLS 					= JDBC + "pools/";

}
