/*
 * Holds shared CLI string constants: the predefined queries file name, configuration folder paths
 * built by appending sub-folders to PATH_CLI_CONFIG, and the names of CLI arguments. Argument
 * names are kept without a leading dash. CliRequestHandler adds the dash when it turns message
 * keys into an argument array, so a message key cli-server reaches the CLI as -server, the value
 * of ARGUMENT_SERVER. Every literal carries a $NON-NLS-1$ marker so Eclipse's externalization
 * check leaves it as untranslated text.
 */
package com.sydalia.infra.cli;

/**
 * a general place for CLI constants (server paths, parameters names,...)
 */
public class CliConsts
{
   /**
    * Holds only a file name, without any folder part.
    */
   public static final String QUERIES_FILE = "in_cli2_predefined_queries.xml"; //$NON-NLS-1$

   // in files
   public static final String PATH_CLI_CONFIG = "infra/cli2"; //$NON-NLS-1$

   // where to keep definitions
   public static final String PATH_FIELDS_DEFINITIONS = PATH_CLI_CONFIG + "/fields_definitions"; //$NON-NLS-1$

   /**
    * Nested two levels under the config root, these resolve to infra/cli2/fields_definitions and
    * then infra/cli2/fields_definitions/generic, joined with forward slashes.
    */
   public static final String PATH_GENERIC_FIELDS_DEFINITIONS = PATH_FIELDS_DEFINITIONS + "/generic"; //$NON-NLS-1$

   // where to keep html's
   public static final String PATH_HTML_FOLDER = PATH_CLI_CONFIG + "/html"; //$NON-NLS-1$

   // where to keep results
   public static final String PATH_OUTPUT_FOLDER = PATH_CLI_CONFIG + "/output"; //$NON-NLS-1$
   
   // where to backup xmls
   public static final String PATH_BACKUPS_FOLDER =  PATH_CLI_CONFIG + "/backups"; //$NON-NLS-1$
   
   //most used arguments
   public static final String ARGUMENT_ACTION = "action"; //$NON-NLS-1$
   
   /**
    * CliRequestHandler appends -internal-action-items-auto-mode true to every argument array it
    * builds, so any run started through it carries this flag.
    */
   public static final String ARGUMENT_ACTION_ITEMS_AUTO_MODE = "internal-action-items-auto-mode"; //$NON-NLS-1$
   public static final String ARGUMENT_AUTO_ADD_PREREQUISITES = "auto-add-prerequisites"; //$NON-NLS-1$
   public static final String ARGUMENT_AUTO_REPLACE_WITH_CUMULATIVE = "auto-replace-with-cumulative"; //$NON-NLS-1$

   public static final String ARGUMENT_ALIAS = "alias"; //$NON-NLS-1$

   /**
    * Most argument names are lower case words joined by hyphens, as in all-servers.
    */
   public static final String ARGUMENT_ALL_SERVERS = "all-servers"; //$NON-NLS-1$

   public static final String ARGUMENT_AMOUNT = "amount"; //$NON-NLS-1$
   
   public static final String ARGUMENT_APPTIER_APPLICATION = "apptier-application"; //$NON-NLS-1$
   public static final String ARGUMENT_APPTIER_FRONTEND = "apptier-frontend"; //$NON-NLS-1$
   public static final String ARGUMENT_APPTIER_NAME = "apptier-name"; //$NON-NLS-1$
   
   public static final String ARGUMENT_AUTHENTICATION_MODE = "authentication-mode"; //$NON-NLS-1$
   public static final String ARGUMENT_AUTHENTICATION_USER = "authentication-user"; //$NON-NLS-1$
   /**
    * Authentication, i3 and proxy credentials each have one argument for a clear password and one
    * for an encrypted password, under distinct names.
    */
   public static final String ARGUMENT_AUTHENTICATION_CLEAR_PASSWORD = "authentication-clear-password"; //$NON-NLS-1$
   public static final String ARGUMENT_AUTHENTICATION_ENCRYPTED_PASSWORD = "authentication-encrypted-password"; //$NON-NLS-1$
   public static final String ARGUMENT_AUTHENTICATION_DOMAIN = "authentication-domain"; //$NON-NLS-1$

   public static final String ARGUMENT_BITS = "bits"; //$NON-NLS-1$

   /**
    * The argument text is installation-cd-path, not the constant's name, so the value string is
    * what appears on the command line.
    */
   public static final String ARGUMENT_CD_PATH = "installation-cd-path"; //$NON-NLS-1$   
   /**
    * Its text starts with ba-secure-, unlike the plain password argument further down, so the two
    * are separate arguments.
    */
   public static final String ARGUMENT_CLEAR_PASSWORD = "ba-secure-clear-password"; //$NON-NLS-1$
   
   public static final String ARGUMENT_CLUSTER_NAME = "cluster-name"; //$NON-NLS-1$
   
   public static final String ARGUMENT_COMPONENT = "component"; //$NON-NLS-1$
   /**
    * Consumer and producer environments have their own arguments, apart from the plain
    * environment-name.
    */
   public static final String ARGUMENT_CONSUMER_ENVIRONMENT_NAME = "consumer-environment-name"; //$NON-NLS-1$
   
   public static final String ARGUMENT_CPU_MODEL = "cpu-model"; //$NON-NLS-1$
   
   public static final String ARGUMENT_CURRENT_INSTANCE_ID = "current-instance-id"; //$NON-NLS-1$
   
   public static final String ARGUMENT_DEPENCENCIES = "dependencies"; //$NON-NLS-1$
   public static final String ARGUMENT_DIALOG = "dialog"; //$NON-NLS-1$

   public static final String ARGUMENT_ENVIRONMENT_NAME = "environment-name"; //$NON-NLS-1$
   public static final String ARGUMENT_FOLDER = "folder"; //$NON-NLS-1$
   public static final String ARGUMENT_FORCE = "force"; //$NON-NLS-1$
   public static final String ARGUMENT_FULL = "full"; //$NON-NLS-1$

   public static final String ARGUMENT_GROUP_NAME = "group-name"; //$NON-NLS-1$

   public static final String ARGUMENT_I3_CLEAR_PASSWORD = "i3-clear-password"; //$NON-NLS-1$
   public static final String ARGUMENT_I3_ENCRYPTED_PASSWORD = "i3-encrypted-password"; //$NON-NLS-1$
   /**
    * Alongside the clear and encrypted forms there is a third, plain i3-password argument name.
    */
   public static final String ARGUMENT_I3_PASSWORD = "i3-password"; //$NON-NLS-1$
   public static final String ARGUMENT_I3_USER = "i3-user"; //$NON-NLS-1$

   /**
    * The bare id argument is distinct from the list-style instances-ids and updates-ids names.
    */
   public static final String ARGUMENT_ID = "id"; //$NON-NLS-1$
   public static final String ARGUMENT_INPUT_FILE = "input-file"; //$NON-NLS-1$
   public static final String ARGUMENT_INSTALLATION = "installation"; //$NON-NLS-1$

   public static final String ARGUMENT_INSTANCE_NAME = "instance-name"; //$NON-NLS-1$
   /**
    * Its value is instance-server-machine-name, longer than the constant name.
    */
   public static final String ARGUMENT_INSTANCE_SERVER = "instance-server-machine-name"; //$NON-NLS-1$
   public static final String ARGUMENT_INSTANCES_IDS = "instances-ids"; //$NON-NLS-1$

   /**
    * The constant says FULL_NAME but its value says physical-name, as does
    * ARGUMENT_SERVER_FULL_NAME below.
    */
   public static final String ARGUMENT_KEEP_OLD_FULL_NAME = "keep-old-physical-name"; //$NON-NLS-1$
   public static final String ARGUMENT_LOCAL = "local"; //$NON-NLS-1$

   public static final String ARGUMENT_MANUAL = "manual"; //$NON-NLS-1$
   public static final String ARGUMENT_MODE = "mode"; //$NON-NLS-1$

   public static final String ARGUMENT_NAME = "name"; //$NON-NLS-1$
   public static final String ARGUMENT_NEW_NAME = "new-name"; //$NON-NLS-1$
   public static final String ARGUMENT_NEW_PATH = "new-path"; //$NON-NLS-1$
   public static final String ARGUMENT_NEW_SERVER = "new-server"; //$NON-NLS-1$

   public static final String ARGUMENT_OFFLINE = "offline"; //$NON-NLS-1$
   public static final String ARGUMENT_OFFSET = "offset"; //$NON-NLS-1$
   public static final String ARGUMENT_OLD_NAME = "old-name"; //$NON-NLS-1$
   public static final String ARGUMENT_OLD_SERVER = "old-server"; //$NON-NLS-1$
   public static final String ARGUMENT_OPERATION = "operation"; //$NON-NLS-1$
   public static final String ARGUMENT_OS = "os"; //$NON-NLS-1$
   public static final String ARGUMENT_OUTPUT_FILE = "output-file"; //$NON-NLS-1$
   public static final String ARGUMENT_OUTPUT_FOLDER = "output-folder"; //$NON-NLS-1$
   
   /**
    * CliRequestHandler renames any message key containing cli-dynamic-parameter-to-replace to this
    * argument, so -parameter may occur several times in one argument array.
    */
   public static final String ARGUMENT_PARAMETER = "parameter"; //$NON-NLS-1$
   /**
    * Written parametersfile with no hyphen, as is settingsfile below, unlike most argument names
    * here.
    */
   public static final String ARGUMENT_PARAMETERS_FILE = "parametersfile"; //$NON-NLS-1$
   public static final String ARGUMENT_PASSWORD = "password"; //$NON-NLS-1$
   public static final String ARGUMENT_PORT = "port"; //$NON-NLS-1$
   public static final String ARGUMENT_PREVIOUS_INSTANCE_ID = "previous-instance-id"; //$NON-NLS-1$
   public static final String ARGUMENT_PRODUCER_ENVIRONMENT_NAME = "producer-environment-name"; //$NON-NLS-1$
   public static final String ARGUMENT_PRODUCT = "product"; //$NON-NLS-1$
   
   /**
    * Four proxy arguments cover an alias, a user and the two password forms.
    */
   public static final String ARGUMENT_PROXY_ALIAS = "proxy-alias"; //$NON-NLS-1$
   public static final String ARGUMENT_PROXY_CLEAR_PASSWORD = "proxy-clear-password"; //$NON-NLS-1$
   public static final String ARGUMENT_PROXY_ENCRYPTED_PASSWORD = "proxy-encrypted-password"; //$NON-NLS-1$
   public static final String ARGUMENT_PROXY_USER = "proxy-user"; //$NON-NLS-1$

   public static final String ARGUMENT_REGISTRY_PATH = "registry-path"; //$NON-NLS-1$
   public static final String ARGUMENT_RELAY_TO_FOCALPOINT = "relay-to-focalpoint"; //$NON-NLS-1$
   public static final String ARGUMENT_RELAY_TO_SERVERS = "relay-to-servers"; //$NON-NLS-1$
   /**
    * The constant is ARGUMENT_RESOURCE but the argument text is resource-id.
    */
   public static final String ARGUMENT_RESOURCE = "resource-id"; //$NON-NLS-1$
   public static final String ARGUMENT_ROLES_PARAMETERS_FILE = "roles-parametersfile"; //$NON-NLS-1$

   public static final String ARGUMENT_SECURED = "secured";//$NON-NLS-1$
   public static final String ARGUMENT_SERVER = "server"; //$NON-NLS-1$
   public static final String ARGUMENT_SERVER_FULL_NAME = "server-physical-name"; //$NON-NLS-1$
   public static final String ARGUMENT_SERVERS = "servers"; //$NON-NLS-1$
   public static final String ARGUMENT_SHOW_HISTORICAL_DATA = "show-historical-data"; //$NON-NLS-1$

   public static final String ARGUMENT_SKIP_CUMULATIVE_CHECK = "skip-cumulative-check"; //$NON-NLS-1$
   public static final String ARGUMENT_SKIP_COLLISION_CHECK = "skip-collision-check"; //$NON-NLS-1$

   public static final String ARGUMENT_SETTINGS_FILE = "settingsfile"; //$NON-NLS-1$
   
   public static final String ARGUMENT_SHUTDOWN_PORT = "shutdown-port"; //$NON-NLS-1$
   /**
    * The value is just disable-web; the SMARTLINK part of the constant name does not appear in the
    * argument.
    */
   public static final String ARGUMENT_SMARTLINK_DISABLE_WEB = "disable-web"; //$NON-NLS-1$
   public static final String ARGUMENT_STATUS = "status"; //$NON-NLS-1$

   public static final String ARGUMENT_STS_SETTING_NAME = "sts-setting-name"; //$NON-NLS-1$
   public static final String ARGUMENT_STS_SETTING_VALUE = "sts-setting-value"; //$NON-NLS-1$
   
   public static final String ARGUMENT_SUPPORT_TYPE = "support-type"; //$NON-NLS-1$
   
   public static final String ARGUMENT_TECHNOLOGY = "technology"; //$NON-NLS-1$
   
   public static final String ARGUMENT_TEMPLATE = "template"; //$NON-NLS-1$
   public static final String ARGUMENT_TYPE = "type"; //$NON-NLS-1$

   public static final String ARGUMENT_URL = "url"; //$NON-NLS-1$ 
   
   /**
    * Singular UPDATES_ID in the name, plural updates-ids in the value; the value string is the
    * argument name itself.
    */
   public static final String ARGUMENT_UPDATES_ID = "updates-ids"; //$NON-NLS-1$
   public static final String ARGUMENT_UPGRADE_MODE = "upgrade-mode"; //$NON-NLS-1$
   
   public static final String ARGUMENT_USER_NAME = "user-name"; //$NON-NLS-1$

   public static final String ARGUMENT_VALUE = "value"; //$NON-NLS-1$

   /**
    * Shares the value mode with ARGUMENT_MODE, so both constants name the very same argument
    * string and cannot be told apart by value.
    */
   public static final String ARGUMENT_ROLES_EXPORT_MODE = "mode"; //$NON-NLS-1$

   /**
    * Like the others, only the string services is stored; its meaning lies with the code that
    * reads it.
    */
   public static final String ARGUMENT_SERVICES = "services"; //$NON-NLS-1$
   
   /**
    * Last argument name; the class holds only static final strings and has no methods.
    */
   public static final String ARGUMENT_ZIP_FILE = "zip-file"; //$NON-NLS-1$

}
