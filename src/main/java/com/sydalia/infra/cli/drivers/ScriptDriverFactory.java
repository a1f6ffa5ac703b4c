/*
 * Maps command-line action names to ScriptDriver classes and returns the driver for the action
 * given in the arguments. The constructor fills two static tables, but only while each is still
 * null. One is a ClassesTable from action code to driver class. The other is a set of action codes
 * treated as local. Because both are static, every factory instance shares them, and drivers added
 * through addDriver or addDriverForce are seen by every later lookup on any instance. getDriver
 * reads the action argument and, unless the action is local, calls ExternalDrivers.load before
 * asking the table for an instance. Any failure of that lookup becomes an InfraException that
 * names the action.
 */
package com.sydalia.infra.cli.drivers;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.actionitem.DriverActionItemHandle;
import com.sydalia.infra.cli.drivers.actionitem.DriverActionItemList;
import com.sydalia.infra.cli.drivers.agents.DriverAgentsScript;
import com.sydalia.infra.cli.drivers.agents.DriverControlAgent;
import com.sydalia.infra.cli.drivers.agents.DriverControlAgentLocal;
import com.sydalia.infra.cli.drivers.encrypt.DriverCommunicationEncryptionChange;
import com.sydalia.infra.cli.drivers.encrypt.DriverCommunicationEncryptionDistribute;
import com.sydalia.infra.cli.drivers.encrypt.DriverCommunicationEncryptionValidate;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncrypt;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptDistribute;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptUpdate;
import com.sydalia.infra.cli.drivers.environment.DriverEnvironmentsList;
import com.sydalia.infra.cli.drivers.environment.DriverInstanceAppTier;
import com.sydalia.infra.cli.drivers.environment.DriverSetEnvironmentsConnection;
import com.sydalia.infra.cli.drivers.externals.ExternalDrivers;
import com.sydalia.infra.cli.drivers.general.DriverApplyLicense;
import com.sydalia.infra.cli.drivers.general.DriverCheckConnection;
import com.sydalia.infra.cli.drivers.general.DriverCleanInfraDb;
import com.sydalia.infra.cli.drivers.general.DriverCleanLoggerCache;
import com.sydalia.infra.cli.drivers.general.DriverCleanPools;
import com.sydalia.infra.cli.drivers.general.DriverCopyForesightUdr;
import com.sydalia.infra.cli.drivers.general.DriverDowntimeUpdate;
import com.sydalia.infra.cli.drivers.general.DriverGetInstanceId;
import com.sydalia.infra.cli.drivers.general.DriverI3fpIvp;
import com.sydalia.infra.cli.drivers.general.DriverInventory;
import com.sydalia.infra.cli.drivers.general.DriverSettingsUpdate;
import com.sydalia.infra.cli.drivers.general.DriverSmartLinkTransactionColoringUpdate;
import com.sydalia.infra.cli.drivers.general.DriverSupportFiles;
import com.sydalia.infra.cli.drivers.install.DriverExtricate;
import com.sydalia.infra.cli.drivers.install.DriverExtricateAll;
import com.sydalia.infra.cli.drivers.install.DriverFramework;
import com.sydalia.infra.cli.drivers.install.DriverProduceSecurityKeys;
import com.sydalia.infra.cli.drivers.install.DriverProduceSetupFile;
import com.sydalia.infra.cli.drivers.install.DriverServer;
import com.sydalia.infra.cli.drivers.install.DriverSetup;
import com.sydalia.infra.cli.drivers.install.clean.DriverRemoveInstanceFromDb;
import com.sydalia.infra.cli.drivers.install.clean.DriverRemoveServerFromDb;
import com.sydalia.infra.cli.drivers.install.cluster.DriverClusterUninstall;
import com.sydalia.infra.cli.drivers.install.cluster.DriverJoinInstancesToCluster;
import com.sydalia.infra.cli.drivers.install.dormant.DriverDormantInstall;
import com.sydalia.infra.cli.drivers.install.dormant.DriverDormantPrepare;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFilesForServerExisting;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFilesForServerNew;
import com.sydalia.infra.cli.drivers.install.port.DriverChangeGuiPort;
import com.sydalia.infra.cli.drivers.install.port.DriverPortChange;
import com.sydalia.infra.cli.drivers.login.DriverLdapSync;
import com.sydalia.infra.cli.drivers.mi3.DriverAttach;
import com.sydalia.infra.cli.drivers.mi3.DriverDetach;
import com.sydalia.infra.cli.drivers.mi3.DriverDispatchRequestQueue;
import com.sydalia.infra.cli.drivers.mi3.DriverForcedDetachOnMain;
import com.sydalia.infra.cli.drivers.mi3.DriverForcedDetachOnProxy;
import com.sydalia.infra.cli.drivers.mi3.DriverManageUrlGroup;
import com.sydalia.infra.cli.drivers.registry.DriverRegistryGet;
import com.sydalia.infra.cli.drivers.registry.DriverRegistrySet;
import com.sydalia.infra.cli.drivers.registry.DriverUpdateMainRegistry;
import com.sydalia.infra.cli.drivers.renamemove.DriverMi3MoveInstance;
import com.sydalia.infra.cli.drivers.renamemove.DriverMi3ReceiveInstance;
import com.sydalia.infra.cli.drivers.renamemove.DriverMoveFocal;
import com.sydalia.infra.cli.drivers.renamemove.DriverMovePwDb;
import com.sydalia.infra.cli.drivers.renamemove.DriverRelocateI3Root;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameMoveInstance;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameRemoteServer;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameServer;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameServerFullName;
import com.sydalia.infra.cli.drivers.roles.DriverExportRoles;
import com.sydalia.infra.cli.drivers.roles.DriverPermissionsSummary;
import com.sydalia.infra.cli.drivers.roles.DriverRoleActions;
import com.sydalia.infra.cli.drivers.roles.DriverUserActions;
import com.sydalia.infra.cli.drivers.sdk.DriverSdkPlugIn;
import com.sydalia.infra.cli.drivers.sdk.DriverSdkPlugOut;
import com.sydalia.infra.cli.drivers.services.DriverServicesAuthenticationUpdate;
import com.sydalia.infra.cli.drivers.services.DriverServicesList;
import com.sydalia.infra.cli.drivers.settingsadmin.DriverExportSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.DriverImportSettings;
import com.sydalia.infra.cli.drivers.sts.DriverStsSettingPerServer;
import com.sydalia.infra.cli.drivers.sync.DriverSyncAllDb;
import com.sydalia.infra.cli.drivers.sync.DriverSyncProxyDb;
import com.sydalia.infra.cli.drivers.update.DriverUpdateGetServers;
import com.sydalia.infra.cli.drivers.update.DriverUpdateInstall;
import com.sydalia.infra.cli.drivers.update.DriverUpdateLoad;
import com.sydalia.infra.cli.drivers.update.DriverUpdatePrepare;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.HashSet;

public class ScriptDriverFactory {

    /**
     * Public action codes; these exact strings are the keys of the driver table and the values
     * getDriver compares against the action argument. Most built-in actions are registered by
     * constant, but eight are registered only by string literal in getDrivers and have no constant
     * here: settings-update, clean-pools, import-settings, export-settings, apply-license,
     * port-change, support and manage-url-group.
     */
    public static final String AGENTS_SCRIPT = "agents-script";
    public static final String CLEAN_LOGGER_CACHE = "clean-logger-cache";
    public static final String CLUSTER_UNINSTALL = "cluster-uninstall";
    public static final String I3_UPDATE_GET_SERVERS = "i3-update-get-servers";
    public static final String I3_UPDATE_PREPARE = "i3-update-prepare";
    public static final String I3_UPDATE_INSTALL = "i3-update-install";
    public static final String I3_UPDATE_LOAD = "i3-update-load";
    public static final String INVENTORY = "inventory-report";
    public static final String LIST_REQUIRED_FILES_FOR_EXISTING = "list-required-files-for-existing-server";
    public static final String LIST_REQUIRED_FILES_FOR_NEW = "list-required-files-for-new-server";
    public static final String ENCRYPT = "encrypt";
    public static final String ENCRYPT_UPDATE = "encrypt-update";
    public static final String ENCRYPT_DISTRIBUTE = "encrypt-distribute";
    public static final String FRAMEWORK = "framework";
    public static final String DOWNTIME_UPDATE = "downtime-update";
    /**
     * The constant names and code strings of the two dormant entries differ, so the command line
     * must use the template-listener strings, not the constant names.
     */
    public static final String DORMANT_PREPARE = "template-listener-prepare";
    public static final String DORMANT_INSTALL = "template-listener-install";
    public static final String SETUP = "setup";
    public static final String SETUP_SERVER = "setup-server";
    public static final String GET_INSTANCE_ID = "get-instance-id";
    public static final String CHECK_CONNECTION = "check-connection";
    public static final String I3FP_IVP = "i3fp-ivp";
    public static final String JOIN_INSTANCES_TO_CLUSTER = "join-instances-to-cluster";
    public static final String ACTION_ITEM_LIST = "action-item-list";
    public static final String ACTION_ITEM_HANDLE = "action-item-handle";
    public static final String EXTRICATE = "extricate";
    public static final String EXTRICATE_ALL = "extricate-all";
    public static final String MOVE_FOCAL = "move-focal";
    public static final String RELOCATE_I3_ROOT = "relocate-i3-root";
    public static final String RENAME_SERVER = "rename-server";
    /**
     * The code string is rename-server-physical-name, not a form of the constant name; the table
     * and the local set both key on the string.
     */
    public static final String RENAME_SERVER_FULL_NAME = "rename-server-physical-name";
    public static final String RENAME_REMOTE_SERVER = "rename-remote-server";
    public static final String MOVE_PW_DB = "move-pw-db";
    /**
     * The words in this code run in the opposite order to the constant name
     * (move-rename-instance).
     */
    public static final String RENAME_MOVE_INSTANCE = "move-rename-instance";
    public static final String REGISTRY_GET = "registry-get";
    public static final String REGISTRY_SET = "registry-set";
    /**
     * The two MI3 move codes are move-instance-from-node and receive-instance-to-node; neither
     * contains the constant name.
     */
    public static final String MI3_MOVE_INSTANCE = "move-instance-from-node";
    public static final String MI3_RECEIVE_INSTANCE = "receive-instance-to-node";
    public static final String ENVIRONMENT_LIST = "environments-list";
    public static final String ENVIRONMENTS_CONNECTION = "environments-connection";
    public static final String INSTANCE_APPTIER = "instance-apptier";
    public static final String CREATE_SETUP_FILE = "create-setup-file";
    public static final String SECURE_CRYPT_KEYS = "secure-crypt-keys";
    public static final String CONTROL_AGENT = "control-agent";
    public static final String CONTROL_AGENT_LOCAL = "control-agent-local";
    public static final String MANAGE_ROLES = "manage-roles";
    public static final String PERMISSIONS_SUMMARY = "permissions-summary";
    public static final String MANAGE_USERS = "manage-users";
    public static final String ROLES_EXPORT = "roles-export";
    public static final String ATTACH = "attach";
    public static final String DETACH = "detach";
    public static final String DISPATCH_QUEUE = "dispatch-queue";
    public static final String LDAP_SYNC = "ldap-sync";
    public static final String COPY_FORESIGHT_REPORT = "fs-copy-foresight-custom-report";
    public static final String SMARTLINK_COLOR_UPDATE = "smartlink-transaction-coloring-update";
    /**
     * Both SDK codes carry an in- prefix that the constant names lack.
     */
    public static final String SDK_PLUGIN = "in-sdk-plug-in";
    public static final String SDK_PLUGOUT = "in-sdk-plug-out";
    public static final String REMOVE_SERVER_FROM_DB = "remove-server-from-db";
    public static final String REMOVE_INSTANCE_FROM_DB = "remove-instance-from-db";
    public static final String CHANGE_GUI_PORT = "change-gui-port";
    public static final String FORCED_DETACH_ON_PROXY = "forced-detach-on-proxy";
    public static final String FORCED_DETACH_ON_MAIN = "forced-detach-on-main";
    public static final String CLEAN_INFRA_DB = "clean-infra-db";
    public static final String COMMUNICATION_KEY_CHANGE = "communication-key-change";
    public static final String COMMUNICATION_KEY_DISTRIBUTE = "communication-key-distribute";
    public static final String COMMUNICATION_KEY_VERIFY = "communication-key-verify";
    public static final String UPDATE_MAIN_REGISTRY = "update-main-registry";
    public static final String SERVICES_LIST = "services-list";
    public static final String SERVICES_AUTHENTICATION_UPDATE = "services-authentication-update";
    public static final String SYNC_PROXY_DB = "sync-proxy-db";
    public static final String SYNC_ALL_DB = "sync-all-db";
    public static final String STS_SERVER_SETTINGS = "sts-server-settings";

    /**
     * Driver table shared by all instances; it stays null until the first constructor runs.
     * Volatile makes a table assigned by one thread visible to the others. A later constructor
     * keeps the existing table, including any drivers added to it since it was built.
     */
    private static volatile ClassesTable<ScriptDriver> m_drivers = null;
    /**
     * Action codes for which getDriver skips ExternalDrivers.load. The set is assigned once and
     * only after it has been fully filled.
     */
    private static volatile HashSet<String> m_localDirvers = null;

    /**
     * ScriptDriverFactory ctor
     *
     * @throws PssInternalException exception
     */
    public ScriptDriverFactory() throws PssInternalException {
        // The table is built only on first construction. Rebuilding it on every construction would
        // drop drivers registered earlier through addDriver or addDriverForce on another instance.
        if (m_drivers == null) {
            m_drivers = getDrivers();
        }
        // Called on every construction, but setLocalDrivers has its own null guard, so the set is
        // built only once.
        setLocalDrivers();
    }

    /**
     * Builds a new table that maps each built-in action code to its driver class. It returns the
     * table without touching static state, and the constructor does the assignment. All built-in
     * codes here are distinct, so no entry is registered twice. Any PssInternalException from
     * addClassHandler propagates out of the constructor.
     */
    private ClassesTable<ScriptDriver> getDrivers() throws PssInternalException {
        ClassesTable<ScriptDriver> drivers = new ClassesTable<>();
        drivers.addClassHandler(AGENTS_SCRIPT, DriverAgentsScript.class);
        drivers.addClassHandler(CLEAN_LOGGER_CACHE, DriverCleanLoggerCache.class);
        drivers.addClassHandler(CLUSTER_UNINSTALL, DriverClusterUninstall.class);
        drivers.addClassHandler(I3_UPDATE_GET_SERVERS, DriverUpdateGetServers.class);
        drivers.addClassHandler(I3_UPDATE_PREPARE, DriverUpdatePrepare.class);
        drivers.addClassHandler(I3_UPDATE_INSTALL, DriverUpdateInstall.class);
        drivers.addClassHandler(I3_UPDATE_LOAD, DriverUpdateLoad.class);
        drivers.addClassHandler(INVENTORY, DriverInventory.class);
        drivers.addClassHandler(LIST_REQUIRED_FILES_FOR_EXISTING, DriverListRequiredFilesForServerExisting.class);
        drivers.addClassHandler(LIST_REQUIRED_FILES_FOR_NEW, DriverListRequiredFilesForServerNew.class);
        drivers.addClassHandler(ENCRYPT, DriverEncrypt.class);
        // Literal codes like this one can only be matched by typing the same string; nothing else
        // in this class refers to them.
        drivers.addClassHandler("settings-update", DriverSettingsUpdate.class);
        drivers.addClassHandler("clean-pools", DriverCleanPools.class);
        drivers.addClassHandler("import-settings", DriverImportSettings.class);
        drivers.addClassHandler("export-settings", DriverExportSettings.class);
        drivers.addClassHandler(ENCRYPT_UPDATE, DriverEncryptUpdate.class);
        drivers.addClassHandler(ENCRYPT_DISTRIBUTE, DriverEncryptDistribute.class);
        drivers.addClassHandler(FRAMEWORK, DriverFramework.class);
        drivers.addClassHandler(DOWNTIME_UPDATE, DriverDowntimeUpdate.class);
        drivers.addClassHandler(DORMANT_PREPARE, DriverDormantPrepare.class);
        drivers.addClassHandler(DORMANT_INSTALL, DriverDormantInstall.class);
        drivers.addClassHandler(SETUP, DriverSetup.class);
        drivers.addClassHandler(SETUP_SERVER, DriverServer.class);
        drivers.addClassHandler("apply-license", DriverApplyLicense.class);
        drivers.addClassHandler(GET_INSTANCE_ID, DriverGetInstanceId.class);
        drivers.addClassHandler(CHECK_CONNECTION, DriverCheckConnection.class);
        drivers.addClassHandler("port-change", DriverPortChange.class);
        drivers.addClassHandler("support", DriverSupportFiles.class);
        drivers.addClassHandler(I3FP_IVP, DriverI3fpIvp.class);
        drivers.addClassHandler(JOIN_INSTANCES_TO_CLUSTER, DriverJoinInstancesToCluster.class);
        drivers.addClassHandler(ACTION_ITEM_LIST, DriverActionItemList.class);
        drivers.addClassHandler(ACTION_ITEM_HANDLE, DriverActionItemHandle.class);
        drivers.addClassHandler(EXTRICATE, DriverExtricate.class);
        drivers.addClassHandler(EXTRICATE_ALL, DriverExtricateAll.class);
        drivers.addClassHandler(MOVE_FOCAL, DriverMoveFocal.class);
        drivers.addClassHandler(RELOCATE_I3_ROOT, DriverRelocateI3Root.class);
        drivers.addClassHandler(RENAME_SERVER, DriverRenameServer.class);
        drivers.addClassHandler(RENAME_SERVER_FULL_NAME, DriverRenameServerFullName.class);
        drivers.addClassHandler(RENAME_REMOTE_SERVER, DriverRenameRemoteServer.class);
        drivers.addClassHandler(MOVE_PW_DB, DriverMovePwDb.class);
        drivers.addClassHandler(RENAME_MOVE_INSTANCE, DriverRenameMoveInstance.class);
        drivers.addClassHandler(REGISTRY_GET, DriverRegistryGet.class);
        drivers.addClassHandler(REGISTRY_SET, DriverRegistrySet.class);
        drivers.addClassHandler(MI3_MOVE_INSTANCE, DriverMi3MoveInstance.class);
        drivers.addClassHandler(MI3_RECEIVE_INSTANCE, DriverMi3ReceiveInstance.class);
        drivers.addClassHandler(ENVIRONMENT_LIST, DriverEnvironmentsList.class);
        drivers.addClassHandler(ENVIRONMENTS_CONNECTION, DriverSetEnvironmentsConnection.class);
        drivers.addClassHandler(INSTANCE_APPTIER, DriverInstanceAppTier.class);
        drivers.addClassHandler(CREATE_SETUP_FILE, DriverProduceSetupFile.class);
        drivers.addClassHandler(SECURE_CRYPT_KEYS, DriverProduceSecurityKeys.class);
        drivers.addClassHandler(CONTROL_AGENT, DriverControlAgent.class);
        drivers.addClassHandler(CONTROL_AGENT_LOCAL, DriverControlAgentLocal.class);
        drivers.addClassHandler(MANAGE_ROLES, DriverRoleActions.class);
        drivers.addClassHandler(PERMISSIONS_SUMMARY, DriverPermissionsSummary.class);
        drivers.addClassHandler(MANAGE_USERS, DriverUserActions.class);
        drivers.addClassHandler(ROLES_EXPORT, DriverExportRoles.class);
        drivers.addClassHandler(ATTACH, DriverAttach.class);
        drivers.addClassHandler(DETACH, DriverDetach.class);
        drivers.addClassHandler("manage-url-group", DriverManageUrlGroup.class);
        drivers.addClassHandler(DISPATCH_QUEUE, DriverDispatchRequestQueue.class);
        drivers.addClassHandler(LDAP_SYNC, DriverLdapSync.class);
        drivers.addClassHandler(COPY_FORESIGHT_REPORT, DriverCopyForesightUdr.class);
        drivers.addClassHandler(SMARTLINK_COLOR_UPDATE, DriverSmartLinkTransactionColoringUpdate.class);
        drivers.addClassHandler(SDK_PLUGIN, DriverSdkPlugIn.class);
        drivers.addClassHandler(SDK_PLUGOUT, DriverSdkPlugOut.class);
        drivers.addClassHandler(REMOVE_SERVER_FROM_DB, DriverRemoveServerFromDb.class);
        drivers.addClassHandler(REMOVE_INSTANCE_FROM_DB, DriverRemoveInstanceFromDb.class);
        drivers.addClassHandler(CHANGE_GUI_PORT, DriverChangeGuiPort.class);
        drivers.addClassHandler(FORCED_DETACH_ON_PROXY, DriverForcedDetachOnProxy.class);
        drivers.addClassHandler(FORCED_DETACH_ON_MAIN, DriverForcedDetachOnMain.class);
        drivers.addClassHandler(CLEAN_INFRA_DB, DriverCleanInfraDb.class);
        drivers.addClassHandler(COMMUNICATION_KEY_CHANGE, DriverCommunicationEncryptionChange.class);
        drivers.addClassHandler(COMMUNICATION_KEY_DISTRIBUTE, DriverCommunicationEncryptionDistribute.class);
        drivers.addClassHandler(COMMUNICATION_KEY_VERIFY, DriverCommunicationEncryptionValidate.class);
        drivers.addClassHandler(UPDATE_MAIN_REGISTRY, DriverUpdateMainRegistry.class);
        drivers.addClassHandler(SERVICES_LIST, DriverServicesList.class);
        drivers.addClassHandler(SERVICES_AUTHENTICATION_UPDATE, DriverServicesAuthenticationUpdate.class);
        drivers.addClassHandler(SYNC_ALL_DB, DriverSyncAllDb.class);
        drivers.addClassHandler(SYNC_PROXY_DB, DriverSyncProxyDb.class);
        drivers.addClassHandler(STS_SERVER_SETTINGS, DriverStsSettingPerServer.class);
        return drivers;
    }

    /**
     * Add driver, replacing any driver already registered for the code
     *
     * @param code driver code
     * @param handlerClass driver class
     * @throws PssInternalException exception thrown
     */
    public void addDriverForce(String code, Class<? extends ScriptDriver> handlerClass) throws PssInternalException {
        // Skips the duplicate check that addDriver makes and goes straight to addClassHandler on
        // the shared static table. The change therefore affects lookups on every factory instance,
        // not just this one.
        m_drivers.addClassHandler(code, handlerClass);
    }

    /**
     * Fills a local set first and publishes it to the volatile field only once all codes are
     * added. A thread that sees a non-null field therefore never reads a half-built set.
     */
    private void setLocalDrivers() {
        if (m_localDirvers == null) {
            HashSet<String> localDrivers = new HashSet<>();
            // Eleven codes are listed. Every other action, including codes that are not registered
            // at all, triggers ExternalDrivers.load in getDriver.
            localDrivers.add(ENCRYPT);
            localDrivers.add(SETUP_SERVER);
            localDrivers.add(FRAMEWORK);
            localDrivers.add(CHECK_CONNECTION);
            localDrivers.add(I3FP_IVP);
            localDrivers.add(MOVE_FOCAL);
            localDrivers.add(RELOCATE_I3_ROOT);
            localDrivers.add(RENAME_SERVER);
            localDrivers.add(CONTROL_AGENT_LOCAL);
            localDrivers.add(FORCED_DETACH_ON_PROXY);
            localDrivers.add(DORMANT_INSTALL);
            m_localDirvers = localDrivers;
        }
    }

    /**
     * Add driver
     *
     * @param code driver code
     * @param handlerClass driver class
     * @throws PssInternalException exception thrown
     */
    public void addDriver(String code, Class<? extends ScriptDriver> handlerClass)
            throws PssInternalException {
        // A non-null result from getClassInstance with false is taken to mean the code is already
        // registered. For example, addDriver("encrypt", someClass) after construction finds
        // DriverEncrypt, throws with error number 11417 and parameter action=encrypt, and leaves
        // the table unchanged.
        if (m_drivers.getClassInstance(code, false) != null) {
            // The cause is null because no underlying exception exists; the error number and
            // action parameter are attached to the exception before it is thrown.
            InfraException cliException = new InfraException(null, "driver (" + code + ") already define");
            cliException.setErrorNumber(11417);
            cliException.setParameter("action", code);
            throw cliException;
        } else {
            // Reached only when the lookup returned null, so addDriver never touches an existing
            // entry.
            m_drivers.addClassHandler(code, handlerClass);
        }
    }

    /**
     * Get the driver for the action argument
     *
     * @param arguments arguments
     * @return script driver
     * @throws PssInternalException exception
     */
    public ScriptDriver getDriver(Arguments arguments) throws PssInternalException {
        // The action value is found through getMatchArg("action") and then read. That one string
        // serves both as the HashSet key and as the table key, so it must equal a registered code
        // exactly; String equality is case-sensitive.
        String action = arguments.getArgument(arguments.getMatchArg("action"), true);
        // Starts true so that local actions, which skip loading, can never produce the
        // load-failure notice.
        boolean loadOk = true;
        if (!m_localDirvers.contains(action)) {
            // A new ExternalDrivers is created on every call for a non-local action. Its boolean
            // result only changes the error text below; the table lookup is attempted either way.
            loadOk = new ExternalDrivers().load();
        }
        try {
            // Lookup with true. A failure of any kind, including an Error, is caught below, so the
            // caller always gets an InfraException.
            return m_drivers.getClassInstance(action, true);
        } catch (Throwable e) {
            // When loading succeeded or was skipped, the notice stays empty and the message ends
            // with "invalid. " including its trailing space.
            String notice = "";
            if (!loadOk) {
                notice = "\n(Notice that some actions could not be loaded. Check logs for more details)";
            }
            // Example: action "foo" is not local, so load runs. If load returns false and the
            // lookup throws, the message is "action (foo) argument value is invalid. " followed by
            // a newline and the notice to check the logs. The caught throwable is kept as the
            // cause.
            throw new InfraException(e, "action (" + action + ") argument value is invalid. " + notice);
        }
    }
}
