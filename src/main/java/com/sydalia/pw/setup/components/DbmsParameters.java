/*
 * Holds the connection and layout settings for the PW database, on Oracle or SQL Server, as
 * parameter objects that each pair a request parameter name with a registry path. A constructor
 * builds all of them through initialize and then fills their values either from the setup process
 * request or from the registry of the given proxy. Later steps send the values on: to the
 * registry, to the process parameters, to script input lines, or to a JDBC connection pool. The
 * values can also open a connection that reads the database version, either in this JVM or through
 * a request to the owning proxy. Because isOracleDbms rereads m_dbmsType on every call, the type
 * must be loaded before any step that branches on it.
 */
package com.sydalia.pw.setup.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.pw.setup.components.types.dbtype.FactoryDbType;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;

import org.jdom.Element;

/**
 * <p>
 * All the parameters needed for running the PW scripts
 * For use with both Framework and Renamove
 * Soft coupled with Setup Process and Server
 * </p>
 */
public class DbmsParameters
{
    /**
     * Root registry directory for these settings; setToRegistry creates it and syncs it to the
     * proxy, and remove deletes it.
     */
    public static final String REGISTRY_FILE_PATH = "/registry/products/pw/focalpoint";

    /**
     * Directory that holds the per-setting keys; with DBMS appended it is the same key m_dbmsType
     * uses, so the static checks can read the type without building an instance.
     */
    public static final String REGISTRY_SETTINGS_PATH = REGISTRY_FILE_PATH + "/database/";

    /**
     * SQL Server file-group keys live here, outside REGISTRY_FILE_PATH, so setToRegistry creates
     * and syncs this directory separately.
     */
    private static final String REGISTRY_PW_FILE_GPROUPS = "/registry/products/pw/ddml/filegroups/";

    /**
     * Name of the JDBC pool, used for the pool's registry entries, the pool definition and as an
     * argument to the Oracle JDBC URL builder.
     */
    public static final String PW_POOL = "pw";

    private final static String DBMS = "dbms";

    /**
     * Null when the object is built from a DbProxy alone; parametersInRequest and isRenameMoveMode
     * both treat null as no request.
     */
    private SetupProcess m_process;

    /**
     * Proxy whose registry is read and written, and whose id routes remote requests and registry
     * syncs.
     */
    private DbProxy m_proxy;

    /**
     * Its value picks Oracle or SQL Server through FactoryDbType, and many methods branch on that
     * choice.
     */
    private RegistryParameter m_dbmsType;

    /**
     * Shares the registry key userid with m_i3User; only the SQL Server branches read or write it
     * there, while on Oracle that key holds the I3 user.
     */
    private RegistryParameter m_dbaUser;

    /**
     * Scripts receive the stored value through addPasswordLine, while createPool and getDbVersion
     * use getValueDecrypted.
     */
    private RegistryParameterEncrypted m_dbaEncryptedPassword;

    /**
     * Machine name of the PW server, filled by getPwServerName either from the request or from the
     * focal installation record.
     */
    private RegistryParameter m_pwServer;

    private RegistryParameter m_dbmsServer;

    /**
     * Both loading paths set this to 0 for SQL Server; only Oracle stores it in the registry or
     * passes it to the scripts.
     */
    private RegistryParameterInt m_dbmsPort;

    private RegistryParameter m_version;

    /**
     * Written to the registry and to script input only in manual schema mode.
     */
    private RegistryParameter m_isPartitioned;

    /**
     * Has no request name, so it comes only from the registry or from the PW server's OS flavor in
     * getFromParameters.
     */
    private RegistryParameter m_osFlavor;

    // Oracle related

    private RegistryParameter m_dbmsInstanceOracle;

    /**
     * On Oracle this user owns the PW pool connection and the non-DBA script login.
     */
    private RegistryParameter m_i3User;

    private RegistryParameterEncrypted m_i3EncryptedPassword;

    private RegistryParameter m_tablespacesFolder;

    // TABLES
    // Name
    private RegistryParameter m_tablespaceTablesNameLarge;

    private RegistryParameter m_tablespaceTablesNameMedium;

    private RegistryParameter m_tablespaceTablesNameSmall;

    private RegistryParameter m_tablespaceTablesNameSts;

    // Initial Size
    private RegistryParameter m_tablespaceTablesInitialSizeLarge;

    private RegistryParameter m_tablespaceTablesInitialSizeMedium;

    private RegistryParameter m_tablespaceTablesInitialSizeSmall;

    private RegistryParameter m_tablespaceTablesInitialSizeSts;

    // Uniform Size
    private RegistryParameter m_tablespaceTablesUniformSizeLarge;

    private RegistryParameter m_tablespaceTablesUniformSizeMedium;

    private RegistryParameter m_tablespaceTablesUniformSizeSmall;

    private RegistryParameter m_tablespaceTablesUniformSizeSts;

    // ExtentSize
    private RegistryParameter m_tablespaceTablesExtentSizeLarge;

    private RegistryParameter m_tablespaceTablesExtentSizeMedium;

    private RegistryParameter m_tablespaceTablesExtentSizeSmall;

    private RegistryParameter m_tablespaceTablesExtentSizeSts;

    // INDEXED
    // Name
    private RegistryParameter m_tablespaceIndexesNameLarge;

    private RegistryParameter m_tablespaceIndexesNameMedium;

    private RegistryParameter m_tablespaceIndexesNameSmall;

    // Initial Size

    private RegistryParameter m_tablespaceIndexesInitialSizeLarge;

    private RegistryParameter m_tablespaceIndexesInitialSizeMedium;

    private RegistryParameter m_tablespaceIndexesInitialSizeSmall;

    // Uniform Size

    private RegistryParameter m_tablespaceIndexesUniformSizeLarge;

    private RegistryParameter m_tablespaceIndexesUniformSizeMedium;

    private RegistryParameter m_tablespaceIndexesUniformSizeSmall;

    // ExtentSize

    private RegistryParameter m_tablespaceIndexesExtentSizeLarge;

    private RegistryParameter m_tablespaceIndexesExtentSizeMedium;

    private RegistryParameter m_tablespaceIndexesExtentSizeSmall;

    // Temp

    private RegistryParameter m_tablespaceTempName;

    private RegistryParameter m_tablespaceTempFile;

    /**
     * Optional Oracle service name; getServiceName treats an empty value as absent.
     */
    private RegistryParameter m_dbmsServiceName;

    // Sql Server Related
    private RegistryParameter m_dbmsInstanceSqlServer;

    /**
     * SQL Server database name; createPool passes it as the pool's database, while getDbVersion
     * connects to master instead.
     */
    private RegistryParameter m_dbmsDatabase;

    /**
     * One parameter that spans nine registry keys under REGISTRY_PW_FILE_GPROUPS; script input
     * passes its value under the single name stats-fg-name.
     */
    private RegistryParameter m_dbmsFileGroups;

    /**
     * Only has an effect on SQL Server; isUsingWindowsAuthentication ignores it otherwise.
     */
    private RegistryParameterBoolean m_isWindowsAuthentication;

    /**
     * Initialize with db proxy and read the values from the registry
     * 
     * @param dbProxy
     * @throws PssInternalException
     */
    public DbmsParameters(DbProxy dbProxy) throws PssInternalException
    {
        m_proxy = dbProxy;
        // Must run before any loading, because every parameter field stays null until initialize
        // creates it.
        initialize();
        // Loads values from the registry, branching on the dbms type that is read first.
        getFromRegistry();
    }

    /**
     * Initialize from the process parameters when they are in the request, otherwise from the registry
     * 
     * @param process
     * @throws PssInternalException
     */
    public DbmsParameters(SetupProcess process) throws PssInternalException
    {
        m_process = process;
        m_proxy = process.getProxy();

        initialize();

        // Request values are used only when parametersInRequest accepts the process; an uninstall,
        // a non-framework process, a missing dbms-type or an active component all fall back to the
        // registry.
        if (parametersInRequest(m_process))
        {
            // True makes every request value read here mandatory.
            getFromParameters(true);
        }
        else
        {
            getFromRegistry();
        }
        // In rename or move mode this reads the request again with mandatory false, on top of
        // whatever was just loaded.
        updateParameters();
    }

    /**
     * Reads the stored dbms name straight from the registry, so the static checks need no instance
     * and never see request values.
     */
    private static DbType getDbType(DbProxy dbProxy) throws PssInternalException
    {
        String value = QuickRegistry.getValue(REGISTRY_SETTINGS_PATH + DBMS, dbProxy);
        return new FactoryDbType().getByName(value);
    }

    /**
     * static method to check if we in Oracle environment
     * 
     * @param dbProxy
     * @return
     * @throws PssInternalException
     */
    public static boolean isOracleEnvironment(DbProxy dbProxy) throws PssInternalException
    {
        DbType type = getDbType(dbProxy);
        if (type instanceof DbTypeOracle)
        {
            return true;
        }
        return false;
    }

    /**
     * static method to check if we in SqlServer environment
     * 
     * @param dbProxy
     * @return
     * @throws PssInternalException
     */
    public static boolean isSqlServerEnvironment(DbProxy dbProxy) throws PssInternalException
    {
        DbType type = getDbType(dbProxy);
        if (type instanceof DbTypeSqlServer)
        {
            return true;
        }
        return false;
    }

    /**
     * static method to check if the PW database is reached with Windows authentication
     * 
     * @param dbProxy
     * @return
     * @throws PssInternalException
     */
    public static boolean isWindowsAuthentication(DbProxy dbProxy) throws PssInternalException
    {
        // As isUsingWindowsAuthentication: always false on Oracle, whatever flag is stored.
        if (!isSqlServerEnvironment(dbProxy))
        {
            return false;
        }
        // Reads the same registry key that m_isWindowsAuthentication is built with.
        return QuickRegistry.getValueBoolean(REGISTRY_SETTINGS_PATH + "use_win_authentication", dbProxy);
    }

    /**
     * Initialize the class with Registry Parameters vs Request Parameters
     * 
     * @throws PssInternalException
     */
    private void initialize() throws PssInternalException
    {
        // Each parameter pairs a request name with a registry path; all later loading, saving and
        // copying goes through these objects, so every other method depends on this having run.
        m_dbmsType = new RegistryParameter("dbms-type", REGISTRY_SETTINGS_PATH + "dbms");
        m_dbaUser = new RegistryParameter("dbms-dba-user", REGISTRY_SETTINGS_PATH + "userid");

        m_dbaEncryptedPassword = new RegistryParameterEncrypted("dbms-dba-encrypted-password", REGISTRY_SETTINGS_PATH
                + "dba-password", true);

        m_pwServer = new RegistryParameter("pw-server-machine-name", REGISTRY_SETTINGS_PATH + "pw_server");
        m_dbmsServer = new RegistryParameter("dbms-server", REGISTRY_SETTINGS_PATH + "db_server");
        m_dbmsPort = new RegistryParameterInt("dbms-port", REGISTRY_SETTINGS_PATH + "port");
        m_version = new RegistryParameter("dbms-version", REGISTRY_SETTINGS_PATH + "version");
        m_isPartitioned = new RegistryParameter("is-partitioned", REGISTRY_SETTINGS_PATH + "partitioned");
        m_osFlavor = new RegistryParameter(null, REGISTRY_SETTINGS_PATH + "os_flavor");

        // Oracle Related
        m_dbmsInstanceOracle = new RegistryParameter("dbms-instance", REGISTRY_SETTINGS_PATH + "sid");
        m_i3User = new RegistryParameter("dbms-i3-user", REGISTRY_SETTINGS_PATH + "userid");
        m_i3EncryptedPassword = new RegistryParameterEncrypted("dbms-i3-encrypted-password", REGISTRY_SETTINGS_PATH
                + "password", true);

        m_tablespacesFolder = new RegistryParameter("dbms-tablespaces-folder", REGISTRY_SETTINGS_PATH
                + "tableSpaceFolder");
        // Tables:
        m_tablespaceTablesNameLarge = new RegistryParameter("dbms-tablespace-large-name", REGISTRY_SETTINGS_PATH
                + "tab_large_tbs_name");
        m_tablespaceTablesNameMedium = new RegistryParameter("dbms-tablespace-medium-name", REGISTRY_SETTINGS_PATH
                + "tab_medium_tbs_name");
        m_tablespaceTablesNameSmall = new RegistryParameter("dbms-tablespace-small-name", REGISTRY_SETTINGS_PATH
                + "tab_small_tbs_name");
        m_tablespaceTablesNameSts = new RegistryParameter("dbms-tablespace-sts-name", REGISTRY_SETTINGS_PATH
                + "tab_sts_tbs_name");

        m_tablespaceTablesUniformSizeLarge = new RegistryParameter("dbms-tablespace-large-uniform-size",
                REGISTRY_SETTINGS_PATH + "tab_large_uniform_size");
        m_tablespaceTablesUniformSizeMedium = new RegistryParameter("dbms-tablespace-medium-uniform-size",
                REGISTRY_SETTINGS_PATH + "tab_medium_uniform_size");
        m_tablespaceTablesUniformSizeSmall = new RegistryParameter("dbms-tablespace-small-uniform-size",
                REGISTRY_SETTINGS_PATH + "tab_small_uniform_size");
        m_tablespaceTablesUniformSizeSts = new RegistryParameter("dbms-tablespace-sts-uniform-size",
                REGISTRY_SETTINGS_PATH + "tab_sts_uniform_size");

        m_tablespaceTablesExtentSizeLarge = new RegistryParameter("dbms-tablespace-large-extent-size",
                REGISTRY_SETTINGS_PATH + "tab_large_extent_size");
        m_tablespaceTablesExtentSizeMedium = new RegistryParameter("dbms-tablespace-medium-extent-size",
                REGISTRY_SETTINGS_PATH + "tab_medium_extent_size");
        m_tablespaceTablesExtentSizeSmall = new RegistryParameter("dbms-tablespace-small-extent-size",
                REGISTRY_SETTINGS_PATH + "tab_small_extent_size");
        m_tablespaceTablesExtentSizeSts = new RegistryParameter("dbms-tablespace-sts-extent-size",
                REGISTRY_SETTINGS_PATH + "tab_sts_extent_size");

        m_tablespaceTablesInitialSizeLarge = new RegistryParameter("dbms-tablespace-large-initial-size",
                REGISTRY_SETTINGS_PATH + "tab_large_initial_size");
        m_tablespaceTablesInitialSizeMedium = new RegistryParameter("dbms-tablespace-medium-initial-size",
                REGISTRY_SETTINGS_PATH + "tab_medium_initial_size");
        m_tablespaceTablesInitialSizeSmall = new RegistryParameter("dbms-tablespace-small-initial-size",
                REGISTRY_SETTINGS_PATH + "tab_small_initial_size");
        m_tablespaceTablesInitialSizeSts = new RegistryParameter("dbms-tablespace-sts-initial-size",
                REGISTRY_SETTINGS_PATH + "tab_sts_initial_size");

        // Indexes:
        m_tablespaceIndexesNameLarge = new RegistryParameter("dbms-ind-large-name", REGISTRY_SETTINGS_PATH
                + "ind_large_tbs_name");
        m_tablespaceIndexesNameMedium = new RegistryParameter("dbms-ind-medium-name", REGISTRY_SETTINGS_PATH
                + "ind_medium_tbs_name");
        m_tablespaceIndexesNameSmall = new RegistryParameter("dbms-ind-small-name", REGISTRY_SETTINGS_PATH
                + "ind_small_tbs_name");

        m_tablespaceIndexesUniformSizeLarge = new RegistryParameter("dbms-ind-large-uniform-size",
                REGISTRY_SETTINGS_PATH + "ind_large_uniform_size");
        m_tablespaceIndexesUniformSizeMedium = new RegistryParameter("dbms-ind-medium-uniform-size",
                REGISTRY_SETTINGS_PATH + "ind_medium_uniform_size");
        m_tablespaceIndexesUniformSizeSmall = new RegistryParameter("dbms-ind-small-uniform-size",
                REGISTRY_SETTINGS_PATH + "ind_small_uniform_size");

        m_tablespaceIndexesExtentSizeLarge = new RegistryParameter("dbms-ind-large-extent-size", REGISTRY_SETTINGS_PATH
                + "ind_large_extent_size");
        m_tablespaceIndexesExtentSizeMedium = new RegistryParameter("dbms-ind-medium-extent-size",
                REGISTRY_SETTINGS_PATH + "ind_medium_extent_size");
        m_tablespaceIndexesExtentSizeSmall = new RegistryParameter("dbms-ind-small-extent-size",
                REGISTRY_SETTINGS_PATH + "ind_small_extent_size");

        m_tablespaceIndexesInitialSizeLarge = new RegistryParameter("dbms-ind-large-initial-size",
                REGISTRY_SETTINGS_PATH + "ind_large_initial_size");
        m_tablespaceIndexesInitialSizeMedium = new RegistryParameter("dbms-ind-medium-initial-size",
                REGISTRY_SETTINGS_PATH + "ind_medium_initial_size");
        m_tablespaceIndexesInitialSizeSmall = new RegistryParameter("dbms-ind-small-initial-size",
                REGISTRY_SETTINGS_PATH + "ind_small_initial_size");

        m_tablespaceTempName = new RegistryParameter("dbms-tablespace-temp-name", REGISTRY_SETTINGS_PATH
                + "tmp_tbs_name");
        m_tablespaceTempFile = new RegistryParameter("dbms-tablespace-temp-file", REGISTRY_SETTINGS_PATH
                + "tmp_dbf_name");
        m_dbmsServiceName = new RegistryParameter("dbms-service", REGISTRY_SETTINGS_PATH + "service_name");

        // Sql Server
        m_dbmsInstanceSqlServer = new RegistryParameter("dbms-instance", REGISTRY_SETTINGS_PATH + "instanceName");
        // The SQL Server instance just above takes the same request name dbms-instance as the
        // Oracle instance, and this database takes the Oracle instance's registry key sid; each
        // pair is read or written only inside its own DBMS branch.
        m_dbmsDatabase = new RegistryParameter("dbms-database", REGISTRY_SETTINGS_PATH + "sid");
        m_isWindowsAuthentication = new RegistryParameterBoolean("dbms-use-win-authentication", REGISTRY_SETTINGS_PATH
                + "use_win_authentication");

        // A multi-path parameter: its nine keys name the file groups, while the request supplies
        // them under the single name dbms-file-groups.
        m_dbmsFileGroups = new RegistryParameter(
                "dbms-file-groups",
                REGISTRY_PW_FILE_GPROUPS + "stats-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "sts-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "normalized-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "availability-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "baseline-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "environment-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "events-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "internal-fg-name",
                REGISTRY_PW_FILE_GPROUPS + "index-fg-name");

    }

    /**
     * Called only by the SetupProcess constructor, after the first load.
     */
    private void updateParameters() throws PssInternalException
    {
        // With mandatory false, request values that are absent are not required in this second
        // pass.
        if (isRenameMoveMode())
            getFromParameters(false);

        SetupLogger.getLogger().log(Level.ALL, "-1", "password ****", null, null, null);

    }

    /**
     * Check if we in Move Pw/Db mode (in Setup or Setup-ServerMove)
     * 
     * @return
     * @throws PssInternalException
     */
    private boolean isRenameMoveMode() throws PssInternalException
    {
        // Without a process there is no request to inspect, so the object counts as plain setup.
        if (m_process == null)
            return false;
        // move-pw-db defaults to false when absent.
        if (m_process.getParameters().getParameterValueAsBooleanWithDefault("move-pw-db", false))
            return true;
        // The operation mode is derived from the request parameters; RENAME also counts as
        // rename/move.
        if (ServerOperationMode.produce(m_process.getParameters()).equals(ServerOperationMode.RENAME))
            return true;

        return false;
    }

    /**
     * Load parameters from registry and encrypted instructions into the parameter list
     * 
     * @param process
     * @param loadPasswords
     * @throws PssInternalException
     */
    public boolean loadParameters(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        // Copies stored values into the process parameters so that the request mirrors the
        // registry; shared fields come first, then the DBMS branch.
        m_dbmsType.copyFromRegistryToParameter(process, null);
        m_dbmsServer.copyFromRegistryToParameter(process, null);
        m_version.copyFromRegistryToParameter(process, null);
        m_isPartitioned.copyFromRegistryToParameter(process, null);

        // The branch tests this object's own m_dbmsType value, not the parameter that was just
        // copied.
        if (isOracleDbms())
        {
            // ORACLE
            process.getParameters()
                    .setParameter("dbms-dba-user", "--- this field should be updated by the user ---");
            // On Oracle the DBA user is not restored from the registry: the request gets
            // placeholder text for the user to replace, and the password is loaded through
            // loadPasswords instead of being copied.
            loadPasswords.loadPassword(process.getParameters(), "dbms-dba-encrypted-password", null, true);

            m_dbmsInstanceOracle.copyFromRegistryToParameter(process, null);
            m_dbmsPort.copyFromRegistryToParameter(process, null);
            m_i3User.copyFromRegistryToParameter(process, null);
            m_i3EncryptedPassword.copyFromRegistryToParameter(process, null);
            m_tablespacesFolder.copyFromRegistryToParameter(process, null);

            m_tablespaceTablesNameLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesNameMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesNameSmall.copyFromRegistryToParameter(process, null);

            // Initial Size
            m_tablespaceTablesInitialSizeLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesInitialSizeMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesInitialSizeSmall.copyFromRegistryToParameter(process, null);

            // Uniform Size
            m_tablespaceTablesUniformSizeLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesUniformSizeMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesUniformSizeSmall.copyFromRegistryToParameter(process, null);

            // Extent Size
            m_tablespaceTablesExtentSizeLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesExtentSizeMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceTablesExtentSizeSmall.copyFromRegistryToParameter(process, null);

            // INDEXES
            m_tablespaceIndexesNameLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesNameMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesNameSmall.copyFromRegistryToParameter(process, null);

            m_tablespaceIndexesInitialSizeLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesInitialSizeMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesInitialSizeSmall.copyFromRegistryToParameter(process, null);

            m_tablespaceIndexesUniformSizeLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesUniformSizeMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesUniformSizeSmall.copyFromRegistryToParameter(process, null);

            m_tablespaceIndexesExtentSizeLarge.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesExtentSizeMedium.copyFromRegistryToParameter(process, null);
            m_tablespaceIndexesExtentSizeSmall.copyFromRegistryToParameter(process, null);

            // TEMP
            m_tablespaceTempName.copyFromRegistryToParameter(process, null);
            m_tablespaceTempFile.copyFromRegistryToParameter(process, null);

            // Service (optional)
            m_dbmsServiceName.copyFromRegistryToParameterWithDefault(process, "");
        }
        else
        {
            // SQL Server keeps the DBA credentials in the registry, so they are copied like the
            // other values.
            m_dbaUser.copyFromRegistryToParameter(process, null);
            m_dbaEncryptedPassword.copyFromRegistryToParameter(process, null);

            m_dbmsInstanceSqlServer.copyFromRegistryToParameter(process, null);
            m_dbmsDatabase.copyFromRegistryToParameter(process, null);
            m_isWindowsAuthentication.copyFromRegistryToParameter(process, null);
            m_dbmsFileGroups.copyFromRegistryToParameter(process, null);
        }

        // Every path that returns reaches this line, so callers only ever see true or an
        // exception.
        return true; // Successfully loaded parameters
    }

    /**
     * Add relevant parameters into script input
     * 
     * @param input
     * @param useDbaUser
     * @param forVerify
     * @throws PssInternalException
     */
    public void addParametersForScript(ScriptInput input, boolean useDbaUser, boolean forVerify)
            throws PssInternalException
    {
        // Common lines come first; each line pairs a script variable name with a value, and
        // password values go through addPasswordLine.
        input.addLine("dbms", m_dbmsType.getValue());
        input.addLine("os_flavor", m_osFlavor.getValue());
        input.addLine("version", m_version.getValue());

        // The partitioned flag is sent only in manual schema mode, which matches what
        // setToRegistry stores.
        if (SchemaInstallScript.isManualSchemaMode(m_process, m_proxy))
            input.addLine("partitioned", m_isPartitioned.getValue());
        if (isOracleDbms())
        {
            // For verification only one login is sent under userid/password: the DBA when
            // useDbaUser is true, otherwise the I3 user.
            if (forVerify)
            {
                if (useDbaUser)
                {
                    input.addLine("userid", m_dbaUser.getValue());
                    input.addPasswordLine("password", m_dbaEncryptedPassword.getValue());
                }
                else
                {
                    input.addLine("userid", m_i3User.getValue());
                    input.addPasswordLine("password", m_i3EncryptedPassword.getValue());
                }
            }
            else
            {
                // For install scripts the I3 login is always sent, and the DBA pair is added under
                // dbauserid/dbapassword when asked, so the script can receive both logins.
                if (useDbaUser)
                {
                    input.addLine("dbauserid", m_dbaUser.getValue());
                    input.addPasswordLine("dbapassword", m_dbaEncryptedPassword.getValue());
                }
                input.addLine("userid", m_i3User.getValue());
                input.addPasswordLine("password", m_i3EncryptedPassword.getValue());
            }

            // The tablespace line names match the registry key suffixes, so the script sees the
            // same names that are stored under REGISTRY_SETTINGS_PATH.
            input.addLine("tab_large_tbs_name", m_tablespaceTablesNameLarge.getValue());
            input.addLine("tab_medium_tbs_name", m_tablespaceTablesNameMedium.getValue());
            input.addLine("tab_small_tbs_name", m_tablespaceTablesNameSmall.getValue());
            input.addLine("tab_sts_tbs_name", m_tablespaceTablesNameSts.getValue());

            // Initial Size
            input.addLine("tab_large_initial_size", m_tablespaceTablesInitialSizeLarge.getValue());
            input.addLine("tab_medium_initial_size", m_tablespaceTablesInitialSizeMedium.getValue());
            input.addLine("tab_small_initial_size", m_tablespaceTablesInitialSizeSmall.getValue());
            input.addLine("tab_sts_initial_size", m_tablespaceTablesInitialSizeSts.getValue());

            // Uniform Size
            input.addLine("tab_large_uniform_size", m_tablespaceTablesUniformSizeLarge.getValue());
            input.addLine("tab_medium_uniform_size", m_tablespaceTablesUniformSizeMedium.getValue());
            input.addLine("tab_small_uniform_size", m_tablespaceTablesUniformSizeSmall.getValue());
            input.addLine("tab_sts_uniform_size", m_tablespaceTablesUniformSizeSts.getValue());

            // Extent Size
            input.addLine("tab_large_extent_size", m_tablespaceTablesExtentSizeLarge.getValue());
            input.addLine("tab_medium_extent_size", m_tablespaceTablesExtentSizeMedium.getValue());
            input.addLine("tab_small_extent_size", m_tablespaceTablesExtentSizeSmall.getValue());
            input.addLine("tab_sts_extent_size", m_tablespaceTablesExtentSizeSts.getValue());

            // INDEXES
            input.addLine("ind_large_tbs_name", m_tablespaceIndexesNameLarge.getValue());
            input.addLine("ind_medium_tbs_name", m_tablespaceIndexesNameMedium.getValue());
            input.addLine("ind_small_tbs_name", m_tablespaceIndexesNameSmall.getValue());

            // Initial Size
            input.addLine("ind_large_initial_size", m_tablespaceIndexesInitialSizeLarge.getValue());
            input.addLine("ind_medium_initial_size", m_tablespaceIndexesInitialSizeMedium.getValue());
            input.addLine("ind_small_initial_size", m_tablespaceIndexesInitialSizeSmall.getValue());

            // Uniform Size
            input.addLine("ind_large_uniform_size", m_tablespaceIndexesUniformSizeLarge.getValue());
            input.addLine("ind_medium_uniform_size", m_tablespaceIndexesUniformSizeMedium.getValue());
            input.addLine("ind_small_uniform_size", m_tablespaceIndexesUniformSizeSmall.getValue());

            // Extent Size
            input.addLine("ind_large_extent_size", m_tablespaceIndexesExtentSizeLarge.getValue());
            input.addLine("ind_medium_extent_size", m_tablespaceIndexesExtentSizeMedium.getValue());
            input.addLine("ind_small_extent_size", m_tablespaceIndexesExtentSizeSmall.getValue());

            // Temp
            input.addLine("tmp_tbs_name", m_tablespaceTempName.getValue());
            input.addLine("tmp_dbf_name", m_tablespaceTempFile.getValue());

            // Folder
            input.addLine("tableSpaceFolder", m_tablespacesFolder.getValue());

            // DB connection
            input.addLine("host", m_dbmsServer.getValue());
            // The port goes out as text taken from the int parameter.
            input.addLine("port", m_dbmsPort.getValue());
            input.addLine("sid", m_dbmsInstanceOracle.getValue());

            // A null result means no service_name line at all, rather than an empty one.
            String serviceName = getServiceName();

            if (serviceName != null)
            {
                input.addLine("service_name", getServiceName());
            }
        }
        else
        {
            // SQL Server always sends the DBA credentials, whatever useDbaUser and forVerify say,
            // and sends no port line.
            input.addLine("host", m_dbmsServer.getValue());
            input.addLine("instanceName", m_dbmsInstanceSqlServer.getValue());
            input.addLine("sid", m_dbmsDatabase.getValue());
            input.addLine("use_win_authentication", m_isWindowsAuthentication.getValue());
            // The file-group parameter, which spans several registry keys, is emitted under one
            // script name.
            input.addLine("stats-fg-name", m_dbmsFileGroups.getValue());
            input.addLine("userid", m_dbaUser.getValue());
            input.addPasswordLine("password", m_dbaEncryptedPassword.getValue());
        }
    }

    /**
     * Read the parameters from the registry
     * 
     * @throws PssInternalException
     */
    private void getFromRegistry() throws PssInternalException
    {
        // The type is loaded first because isOracleDbms, tested below, reads it.
        m_dbmsType.getFromRegistry(m_proxy);
        m_osFlavor.getFromRegistry(m_proxy);
        m_version.getFromRegistry(m_proxy);
        m_isPartitioned.getFromRegistry(m_proxy);

        m_dbmsServer.getFromRegistry(m_proxy);
        m_pwServer.getFromRegistry(m_proxy);

        // Only the chosen DBMS's fields are loaded; the others keep whatever initialize left in
        // them.
        if (isOracleDbms())
        {
            m_dbmsInstanceOracle.getFromRegistry(m_proxy);
            m_dbmsPort.getFromRegistry(m_proxy);
            m_i3User.getFromRegistry(m_proxy);

            m_i3EncryptedPassword.getFromRegistry(m_proxy);

            // Tables:
            m_tablespaceTablesNameLarge.getFromRegistry(m_proxy);
            m_tablespaceTablesNameMedium.getFromRegistry(m_proxy);
            m_tablespaceTablesNameSmall.getFromRegistry(m_proxy);
            m_tablespaceTablesNameSts.getFromRegistry(m_proxy);

            // Initial Size
            m_tablespaceTablesInitialSizeLarge.getFromRegistry(m_proxy);
            m_tablespaceTablesInitialSizeMedium.getFromRegistry(m_proxy);
            m_tablespaceTablesInitialSizeSmall.getFromRegistry(m_proxy);
            m_tablespaceTablesInitialSizeSts.getFromRegistry(m_proxy);

            // Uniform Size
            m_tablespaceTablesUniformSizeLarge.getFromRegistry(m_proxy);
            m_tablespaceTablesUniformSizeMedium.getFromRegistry(m_proxy);
            m_tablespaceTablesUniformSizeSmall.getFromRegistry(m_proxy);
            m_tablespaceTablesUniformSizeSts.getFromRegistry(m_proxy);

            // Extent Size
            m_tablespaceTablesExtentSizeLarge.getFromRegistry(m_proxy);
            m_tablespaceTablesExtentSizeMedium.getFromRegistry(m_proxy);
            m_tablespaceTablesExtentSizeSmall.getFromRegistry(m_proxy);
            m_tablespaceTablesExtentSizeSts.getFromRegistry(m_proxy);

            // INDEXES
            m_tablespaceIndexesNameLarge.getFromRegistry(m_proxy);
            m_tablespaceIndexesNameMedium.getFromRegistry(m_proxy);
            m_tablespaceIndexesNameSmall.getFromRegistry(m_proxy);

            m_tablespaceIndexesInitialSizeLarge.getFromRegistry(m_proxy);
            m_tablespaceIndexesInitialSizeMedium.getFromRegistry(m_proxy);
            m_tablespaceIndexesInitialSizeSmall.getFromRegistry(m_proxy);

            m_tablespaceIndexesUniformSizeLarge.getFromRegistry(m_proxy);
            m_tablespaceIndexesUniformSizeMedium.getFromRegistry(m_proxy);
            m_tablespaceIndexesUniformSizeSmall.getFromRegistry(m_proxy);

            m_tablespaceIndexesExtentSizeLarge.getFromRegistry(m_proxy);
            m_tablespaceIndexesExtentSizeMedium.getFromRegistry(m_proxy);
            m_tablespaceIndexesExtentSizeSmall.getFromRegistry(m_proxy);

            // TEMP
            m_tablespaceTempName.getFromRegistry(m_proxy);
            m_tablespaceTempFile.getFromRegistry(m_proxy);
            m_tablespacesFolder.getFromRegistry(m_proxy);
            // The service name is optional; a missing key yields the empty default, which
            // getServiceName then treats as absent.
            m_dbmsServiceName.getFromRegistryWithDefault(m_proxy, "");
        }
        else
        {
            m_dbmsInstanceSqlServer.getFromRegistry(m_proxy);
            m_dbmsDatabase.getFromRegistry(m_proxy);
            m_isWindowsAuthentication.getFromRegistry(m_proxy);
            m_dbmsFileGroups.getFromRegistry(m_proxy);
            m_dbaUser.getFromRegistry(m_proxy);
            m_dbaEncryptedPassword.getFromRegistry(m_proxy);
            // SQL Server has no stored port; 0 gives createPool and getDbmsPort a value.
            m_dbmsPort.setValue(0);
        }
    }

    /**
     * Write the parameters to the registry
     * 
     * @throws PssInternalException
     */
    public void setToRegistry() throws PssInternalException
    {
        // create generic dir if not exist
        RegistryWrapper.createDir(REGISTRY_FILE_PATH, m_proxy);

        // Type, OS flavor, version and both server names are written for every DBMS.
        m_dbmsType.setToRegistry(m_proxy);
        m_osFlavor.setToRegistry(m_proxy);
        m_version.setToRegistry(m_proxy);

        // Manual Mode
        if (SchemaInstallScript.isManualSchemaMode(m_process, m_proxy))
            m_isPartitioned.setToRegistry(m_proxy);

        m_pwServer.setToRegistry(m_proxy);
        m_dbmsServer.setToRegistry(m_proxy);

        // Keys of the other DBMS are not touched here, except userid and sid, which both types
        // share and which are therefore overwritten.
        if (isOracleDbms())
        {
            // ORACLE
            m_dbmsInstanceOracle.setToRegistry(m_proxy);
            m_dbmsPort.setToRegistry(m_proxy);
            m_i3User.setToRegistry(m_proxy);

            m_i3EncryptedPassword.setToRegistry(m_proxy);

            // Tables:
            m_tablespaceTablesNameLarge.setToRegistry(m_proxy);
            m_tablespaceTablesNameMedium.setToRegistry(m_proxy);
            m_tablespaceTablesNameSmall.setToRegistry(m_proxy);
            m_tablespaceTablesNameSts.setToRegistry(m_proxy);

            // Initial Size
            m_tablespaceTablesInitialSizeLarge.setToRegistry(m_proxy);
            m_tablespaceTablesInitialSizeMedium.setToRegistry(m_proxy);
            m_tablespaceTablesInitialSizeSmall.setToRegistry(m_proxy);
            m_tablespaceTablesInitialSizeSts.setToRegistry(m_proxy);

            // Uniform Size
            m_tablespaceTablesUniformSizeLarge.setToRegistry(m_proxy);
            m_tablespaceTablesUniformSizeMedium.setToRegistry(m_proxy);
            m_tablespaceTablesUniformSizeSmall.setToRegistry(m_proxy);
            m_tablespaceTablesUniformSizeSts.setToRegistry(m_proxy);

            // Extent Size
            m_tablespaceTablesExtentSizeLarge.setToRegistry(m_proxy);
            m_tablespaceTablesExtentSizeMedium.setToRegistry(m_proxy);
            m_tablespaceTablesExtentSizeSmall.setToRegistry(m_proxy);
            m_tablespaceTablesExtentSizeSts.setToRegistry(m_proxy);

            // INDEXES
            m_tablespaceIndexesNameLarge.setToRegistry(m_proxy);
            m_tablespaceIndexesNameMedium.setToRegistry(m_proxy);
            m_tablespaceIndexesNameSmall.setToRegistry(m_proxy);

            m_tablespaceIndexesInitialSizeLarge.setToRegistry(m_proxy);
            m_tablespaceIndexesInitialSizeMedium.setToRegistry(m_proxy);
            m_tablespaceIndexesInitialSizeSmall.setToRegistry(m_proxy);

            m_tablespaceIndexesUniformSizeLarge.setToRegistry(m_proxy);
            m_tablespaceIndexesUniformSizeMedium.setToRegistry(m_proxy);
            m_tablespaceIndexesUniformSizeSmall.setToRegistry(m_proxy);

            m_tablespaceIndexesExtentSizeLarge.setToRegistry(m_proxy);
            m_tablespaceIndexesExtentSizeMedium.setToRegistry(m_proxy);
            m_tablespaceIndexesExtentSizeSmall.setToRegistry(m_proxy);

            // TEMP
            m_tablespaceTempName.setToRegistry(m_proxy);
            m_tablespaceTempFile.setToRegistry(m_proxy);
            m_tablespacesFolder.setToRegistry(m_proxy);
            m_dbmsServiceName.setToRegistry(m_proxy);
        }
        else
        {
            m_dbmsInstanceSqlServer.setToRegistry(m_proxy);
            m_dbmsDatabase.setToRegistry(m_proxy);
            m_isWindowsAuthentication.setToRegistry(m_proxy);
            m_dbaUser.setToRegistry(m_proxy);
            m_dbaEncryptedPassword.setToRegistry(m_proxy);

            // Sync File Groups

            RegistryWrapper.createDir(REGISTRY_PW_FILE_GPROUPS, m_proxy);
            // File-group keys go into their own directory, which is synced separately because it
            // lies outside REGISTRY_FILE_PATH.
            m_dbmsFileGroups.setToRegistry(m_proxy);

            // Synchronize
            QuickRegistryFileSync.syncFileToProxyByPath(REGISTRY_PW_FILE_GPROUPS, m_proxy.getId(), false);

        }

        // Synchronize
        QuickRegistryFileSync.syncFileToProxyByPath(REGISTRY_FILE_PATH, m_proxy.getId(), false);

    }

    /**
     * Create Connection Pool for PW
     * 
     * @throws PssInternalException
     */
    public void createPool() throws PssInternalException
    {

        // Both branches below set all four strings; the Windows authentication flag stays false on
        // Oracle.
        String userId = "";
        String password = "";
        String instance = "";
        String database = "";
        boolean isWindowsAuhentication = false;
        // Oracle logs in as the I3 user and uses the instance both as the database and as the
        // instance; SQL Server uses the DBA login, its instance and database, and the Windows
        // authentication setting.
        if (isOracleDbms())
        {
            // Create a pool based on I3 user
            userId = m_i3User.getValue();
            password = m_i3EncryptedPassword.getValueDecrypted();
            instance = m_dbmsInstanceOracle.getValue();
            database = m_dbmsInstanceOracle.getValue();
        }
        else
        {
            userId = m_dbaUser.getValue();
            password = m_dbaEncryptedPassword.getValueDecrypted();
            instance = m_dbmsInstanceSqlServer.getValue();
            database = m_dbmsDatabase.getValue();
            isWindowsAuhentication = isUsingWindowsAuthentication();
        }
        // The decrypted password is encrypted again with I3Encrypt, so the pool code receives it
        // in that form.
        String encrypted = new I3Encrypt().encrypt(password);
        // Provides the registry prefix for the pool definition; createPoolOnLocalJvm handles an
        // empty prefix differently from a set one.
        RegistryConnectionPool pwRegistryConnectionPool = new RegistryConnectionPool(PW_POOL, m_proxy);
        // Manual Mode should be true only if we use setup, but not in Renamemove
        boolean isManualMode = !isRenameMoveMode() && SchemaInstallScript.isManualSchemaMode(m_process, m_proxy);
        // Argument order matters: database goes into the dbName slot and instance into the
        // database slot, and both the remote request and createPoolOnLocalJvm rely on this
        // positional order.
        createPool(m_dbmsType.getValue(), m_version.getValue(), userId, encrypted, m_dbmsServer.getValue(),
                m_dbmsPort.getValueInt(), database, instance, getServiceName(),
                pwRegistryConnectionPool.getPrefixForCreatePool(), isManualMode, isWindowsAuhentication);

        // Sync the registry
        RegistrySync registrySync = new RegistrySync(m_proxy.getId());
        // The registry sync runs whether the pool was built locally or by request.
        registrySync.sync();
    }

    /**
     * Create PW connection pool on local or remote JVM
     * 
     * @param dbType
     * @param version
     * @param userId
     * @param encryptedPassword
     * @param dbmsServer
     * @param dbmsPort
     * @param dbName
     * @param database
     * @param serviceName
     * @param regPrefix
     * @param isManualMode
     * @param isWindowsAuthentication
     * @throws PssInternalException
     */
    private void createPool(String dbType, String version, String userId, String encryptedPassword, String dbmsServer,
            int dbmsPort, String dbName, String database, String serviceName, String regPrefix,
            boolean isManualMode, boolean isWindowsAuthentication) throws PssInternalException
    {
        // The main proxy, or a fresh install, builds the pool in this JVM; any other proxy gets an
        // in-setup-simple request addressed by its id.
        if (isMainProxy())
        {
            createPoolOnLocalJvm(dbType, version, userId, encryptedPassword, dbmsServer, dbmsPort, dbName, database,
                    serviceName, regPrefix, isManualMode, isWindowsAuthentication);
        }
        else
        {
            Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + m_proxy.getId());
            // Each argument travels as the text of a child element; the port and the two booleans
            // are converted with toString.
            Element data = new Element("dummy");
            data.addContent(new Element("dbms-type").setText(dbType));
            data.addContent(new Element("version").setText(version));
            data.addContent(new Element("user").setText(userId));

            data.addContent(new Element("encrypted-password").setText(encryptedPassword));
            data.addContent(new Element("dbms-server").setText(dbmsServer));
            data.addContent(new Element("dbms-port").setText(Integer.toString(dbmsPort)));
            // dbName, which holds the database, goes out as database, and the next argument, which
            // holds the instance, goes out as instance.
            data.addContent(new Element("database").setText(dbName));
            data.addContent(new Element("instance").setText(database));
            data.addContent(new Element("service-name").setText(serviceName));
            data.addContent(new Element("manual-mode").setText(Boolean.toString(isManualMode)));
            data.addContent(new Element("is-os-authentication").setText(Boolean.toString(isWindowsAuthentication)));

            // No response is read for this request.
            requestor.addRequest("create-pw-pool", data);
            requestor.sendRequests();
        }
    }

    /**
     * Create the PW connection pool in the local JVM
     * 
     * @param dbType
     * @param version
     * @param user
     * @param encryptedPassword
     * @param host
     * @param port
     * @param userId
     * @param fopDatabase
     * @param instanceNameSqlOrServiceNameOracle
     * @param regPrefix
     * @param isManualMode
     * @param isWindowsAuthentication
     * @throws PssInternalException
     */
    public static void createPoolOnLocalJvm(String dbType, String version, String user, String encryptedPassword,
            String host, int port, String userId, String fopDatabase, String instanceNameSqlOrServiceNameOracle,
            String regPrefix, boolean isManualMode, boolean isWindowsAuthentication) throws PssInternalException
    {
        // An empty service name is turned into null, so empty and missing values reach addPool as
        // the same null.
        if (instanceNameSqlOrServiceNameOracle != null && instanceNameSqlOrServiceNameOracle.length() == 0)
            instanceNameSqlOrServiceNameOracle = null;

        // Saves the main-thread flag so that the finally block can restore it after the pool is
        // added.
        boolean isCurrentProxyMain = MainThread.isMainThread();

        // Before createPool delete temporarily registry
        if (regPrefix.length() == 0)
        {
            // With no prefix the pool is defined locally: the main-thread flag is cleared before
            // the old pool entry is deleted and the pool is redefined, and the finally block then
            // restores it.
            MainThread.setMainThread(false);
            QuickRegistry.delete("registry/connection-pools/jdbc/pools/" + PW_POOL);
        }
        else
            QuickRegistry.delete(regPrefix + "registry/connection-pools/jdbc/pools" + "/" + PW_POOL);

        try
        {

            // The type name must map to a DBTypes value.
            DBTypes dbms = DBTypes.getDBType(dbType);
            // Positional arguments: after the port come the caller's database name, which sits in
            // the userId slot, three fixed numbers, two fixed flags, the instance in the
            // fopDatabase slot, the service name, the prefix, manual mode and Windows
            // authentication.
            ConnectionPoolsDefinition.getInstance().addPool(PW_POOL, dbms, version, user, encryptedPassword, host,
                    port, userId, 199,
                    600,
                    0, false, true, fopDatabase,
                    instanceNameSqlOrServiceNameOracle, regPrefix, isManualMode, isWindowsAuthentication);
            ConnectionManager.getInstance().forceRelease(PW_POOL, false);
        }
        finally
        {
            MainThread.setMainThread(isCurrentProxyMain);
        }

    }

    /**
     * Read the parameters from the request; the PW server is taken as the destination server
     * 
     * @param mandatory
     * @throws PssInternalException
     */
    private void getFromParameters(boolean mandatory) throws PssInternalException
    {
        m_dbmsType.getFromParameters(m_process, mandatory);

        getPwServerName();

        DbServer pwServer = m_process.getServers().getServerByName(m_pwServer.getValue(), true).getDbServer();

        m_osFlavor.setValue(pwServer.getOsFlavor().toString());

        String dbmsServer = getRealDbServerName(mandatory);
        if (dbmsServer != null)
            m_dbmsServer.setValue(dbmsServer);

        m_dbaUser.getFromParameters(m_process, mandatory);
        m_dbaEncryptedPassword.getFromParameters(m_process, mandatory);

        if (isOracleDbms())
            getFromParametersOracle(mandatory);
        else
            getFromParametersSqlServer(mandatory);

        if (SchemaInstallScript.isManualSchemaMode(m_process, m_proxy) && !isRenameMoveMode())
        {
            // Manual mode
            m_version.getFromParameters(m_process, true);
            m_isPartitioned.getFromParameters(m_process, true);
        }
        else
        {
            // Get the version from the database
            m_version.setValue(getDbVersion(mandatory));

        }
    }

    /**
     * Get service name or null
     * 
     * @return
     * @throws PssInternalException
     */
    private String getServiceName() throws PssInternalException
    {
        // Returns null for SQL Server, for a missing value and for an empty string, so callers
        // test a single condition.
        if (!isOracleDbms())
            return null;
        if (m_dbmsServiceName.getValue() == null)
            return null;
        if (m_dbmsServiceName.getValue().length() == 0)
            return null;
        return m_dbmsServiceName.getValue();
    }

    /**
     * Get database version from a live connection
     * 
     * @throws PssInternalException
     */
    private String getDbVersion(boolean mandatory) throws PssInternalException
    {
        // SQL Server always connects as the DBA.
        boolean useDbaUser = true;
        if (isOracleDbms())
        {
            // On Oracle the I3 user is used once the focal PW product is installed on the proxy,
            // or in rename mode, where mandatory is false.
            if (RegisteredProductPw.TYPE_FOCAL.isInstalled(m_proxy))
                useDbaUser = false;
            if (!mandatory)
                useDbaUser = false; // Rename Mode - I3 user
        }
        // passwordCrypted holds the value returned by getValueDecrypted.
        String username;
        String passwordCrypted;
        if (useDbaUser)
        {
            username = m_dbaUser.getValue();
            passwordCrypted = m_dbaEncryptedPassword.getValueDecrypted();
        }
        else
        {
            username = m_i3User.getValue();
            passwordCrypted = m_i3EncryptedPassword.getValueDecrypted();
        }

        String url;
        // The Oracle URL uses host, port, instance and the optional service name; the SQL Server
        // URL uses host, the master database, instance, credentials and the Windows authentication
        // flag.
        if (isOracleDbms())
            url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(m_dbmsType.getValue()), m_dbmsServer.getValue(),
                    m_dbmsPort.getValueInt(), m_dbmsInstanceOracle.getValue(), null, PW_POOL, null, getServiceName());
        else
            url = JdbcUrlBuilder.getSqlJdbcUrl(DBTypes.getDBType(m_dbmsType.getValue()), m_dbmsServer.getValue(),
                    "master", m_dbmsInstanceSqlServer.getValue(), username, passwordCrypted, isUsingWindowsAuthentication());

        // The dbms type value also serves as the driver key for choosing the JDBC driver.
        return getDbVersionLocalOrRemote(mandatory, username, passwordCrypted, url, isOracleDbms(),
                isUsingWindowsAuthentication(), m_dbmsType.getValue());
    }

    /**
     * Get the database version on the local JVM, or through a request to the proxy
     * 
     * @param mandatory
     * @param username
     * @param passwordCrypted
     * @param url
     * @param isOracleDbms
     * @param isWindowsAuthentication
     * @param dbmsType
     * @return
     * @throws PssInternalException
     */
    private String getDbVersionLocalOrRemote(boolean mandatory, String username, String passwordCrypted, String url,
            boolean isOracleDbms, boolean isWindowsAuthentication, String dbmsType) throws PssInternalException
    {
        // Uses the same routing rule as createPool: the local JVM for the main proxy or a fresh
        // install.
        if (isMainProxy())
        {
            return getDbVersionOnLocalJvm(mandatory, username, passwordCrypted, url, isOracleDbms,
                    isWindowsAuthentication, dbmsType);
        }
        else
        {
            // The remote request carries the password as given, and getDbVersion passes it in
            // decrypted.
            Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + m_proxy.getId());
            Element data = new Element("dummy");
            data.addContent(new Element("mandatory").setText(Boolean.toString(mandatory)));
            data.addContent(new Element("user").setText(username));
            data.addContent(new Element("password").setText(passwordCrypted));
            data.addContent(new Element("url").setText(url));
            data.addContent(new Element("is-oracle").setText(Boolean.toString(isOracleDbms)));
            data.addContent(new Element("is-win-authentication").setText(Boolean.toString(isWindowsAuthentication)));
            data.addContent(new Element("driver-key").setText(dbmsType));

            requestor.addRequest("get-pw-version", data);
            requestor.sendRequests();
            // The first response must contain a version child for getChildTextMandatory.
            Element result = requestor.getFirstResponse();
            return XMLUtility.getChildTextMandatory(result, "version");
        }
    }

    /**
     * Find is current proxy is main
     * 
     * @throws PssInternalException
     * @return
     */
    private boolean isMainProxy() throws PssInternalException
    {
        // Fresh install leads to localJvm
        if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled())
            return true;

        // With main infrastructure installed, the local path is taken only when this object's
        // proxy equals the main proxy.
        DbProxy main = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
        if (main.equals(m_proxy))
            return true;
        return false;
    }

    /**
     * Get PW Version on local JVM
     * 
     * @param mandatory
     * @param userId
     * @param encryptedPassword
     * @param url
     * @param isOracle
     * @param isWindowsAuthentication
     * @param dbmsType
     * @return
     * @throws PssInternalException
     */
    public static String getDbVersionOnLocalJvm(boolean mandatory, String userId, String encryptedPassword, String url,
            boolean isOracle, boolean isWindowsAuthentication, String dbmsType) throws PssInternalException
    {
        // Any exception from loading the driver, connecting or reading metadata is rethrown as an
        // InfraException that carries the original as its cause and message.
        try
        {
            return getDbVersionOnLocalJvmWrapped(mandatory, userId, encryptedPassword, url, isOracle,
                    isWindowsAuthentication, dbmsType);
        }
        catch (Exception e)
        {
            InfraException sEx = new InfraException(e, e.getMessage());
            // A fixed error number is set only if the wrapped error has none yet; when it is set,
            // the original message is also added as the internal parameter.
            if (sEx.setErrorNumberIfNotSet(17586))
            {
                sEx.setParameter("internal", e.getMessage());
            }
            throw sEx;
        }
    }

    /**
     * Connect to the database and read its product version
     * 
     * @param mandatory
     * @param userId
     * @param encryptedPassword
     * @param url
     * @param isOracle
     * @param isWindowsAuthentication
     * @param dbmsType
     * @return
     * @throws Exception
     */
    private static String getDbVersionOnLocalJvmWrapped(boolean mandatory, String userId, String encryptedPassword,
            String url, boolean isOracle, boolean isWindowsAuthentication, String dbmsType) throws Exception
    {

        // Loads the driver class named for the dbms type by reflection and registers it with
        // DriverManager before connecting.
        Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
        DriverManager.registerDriver(driver);

        Connection connection = null;
        // Windows authentication on SQL Server connects with the URL alone, which getDbVersion
        // built with the credentials and the flag; every other case passes the user and password
        // separately.
        if (!isOracle && isWindowsAuthentication)
        {
            // The URL is logged here, while the other branch logs the user and masks the password.
            SetupLogger.getLogger().log(Level.ALL, "-1", "url (" + url + ")", null, null, null);
            connection = DriverManager.getConnection(url);
        }
        else
        {
            SetupLogger.getLogger().log(Level.ALL, "-1", "user (" + userId + ") pass(****)", null,
                    null, null);
            connection = DriverManager.getConnection(url, userId, encryptedPassword);
        }

        try
        {
            // The product version text is returned unchanged, except on Oracle, where it is
            // trimmed below.
            String version = connection.getMetaData().getDatabaseProductVersion();
            if (isOracle)
            {
                // Oracle's text is cut to the token after Release: adding 8 skips the seven
                // letters and the following space, and the substring ends at the next space. For
                // example, '... Release 11.2.0.1.0 - Production' gives '11.2.0.1.0'. The text must
                // therefore contain Release followed by a token that ends in a space.
                int index = version.indexOf("Release") + 8;
                version = version.substring(index, version.indexOf(" ", index + 1));
            }

            return version;
        }
        finally
        {
            // The connection is closed even when reading the metadata fails.
            if (connection != null)
                connection.close();
        }
    }

    /**
     * get Sql Server Parameters
     * 
     * @param mandatory
     * @throws PssInternalException
     */
    private void getFromParametersSqlServer(boolean mandatory) throws PssInternalException
    {
        // The instance may be in the form host\instance; getDbmsServerName takes the host part
        // from it as the server name.
        m_dbmsInstanceSqlServer.getFromParameters(m_process, mandatory);
        m_dbmsDatabase.getFromParameters(m_process, mandatory);
        m_isWindowsAuthentication.getFromParameters(m_process, mandatory);
        m_dbmsFileGroups.getFromParameters(m_process, mandatory);
        // The port stays 0 for SQL Server, as in getFromRegistry.
        m_dbmsPort.setValue(0);
    }

    /**
     * Get Oracle Parameters
     * 
     * @param mandatory
     * @throws PssInternalException
     */
    private void getFromParametersOracle(boolean mandatory) throws PssInternalException
    {

        // Oracle-only request values; each one follows the caller's mandatory flag.
        m_dbmsInstanceOracle.getFromParameters(m_process, mandatory);

        m_i3User.getFromParameters(m_process, mandatory);
        m_i3EncryptedPassword.getFromParameters(m_process, mandatory);

        m_tablespacesFolder.getFromParameters(m_process, mandatory);
        m_tablespaceTempFile.getFromParameters(m_process, mandatory);
        m_tablespaceTempName.getFromParameters(m_process, mandatory);

        // Tables:
        m_tablespaceTablesNameLarge.getFromParameters(m_process, mandatory);
        m_tablespaceTablesNameMedium.getFromParameters(m_process, mandatory);
        m_tablespaceTablesNameSmall.getFromParameters(m_process, mandatory);
        m_tablespaceTablesNameSts.getFromParameters(m_process, mandatory);

        // Initial Size
        m_tablespaceTablesInitialSizeLarge.getFromParameters(m_process, mandatory);
        m_tablespaceTablesInitialSizeMedium.getFromParameters(m_process, mandatory);
        m_tablespaceTablesInitialSizeSmall.getFromParameters(m_process, mandatory);
        m_tablespaceTablesInitialSizeSts.getFromParameters(m_process, mandatory);

        // Uniform Size
        m_tablespaceTablesUniformSizeLarge.getFromParameters(m_process, mandatory);
        m_tablespaceTablesUniformSizeMedium.getFromParameters(m_process, mandatory);
        m_tablespaceTablesUniformSizeSmall.getFromParameters(m_process, mandatory);
        m_tablespaceTablesUniformSizeSts.getFromParameters(m_process, mandatory);

        // Extent Size
        m_tablespaceTablesExtentSizeLarge.getFromParameters(m_process, mandatory);
        m_tablespaceTablesExtentSizeMedium.getFromParameters(m_process, mandatory);
        m_tablespaceTablesExtentSizeSmall.getFromParameters(m_process, mandatory);
        m_tablespaceTablesExtentSizeSts.getFromParameters(m_process, mandatory);

        // Indexes
        m_tablespaceIndexesNameLarge.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesNameMedium.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesNameSmall.getFromParameters(m_process, mandatory);

        m_tablespaceIndexesInitialSizeLarge.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesInitialSizeMedium.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesInitialSizeSmall.getFromParameters(m_process, mandatory);

        m_tablespaceIndexesUniformSizeLarge.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesUniformSizeMedium.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesUniformSizeSmall.getFromParameters(m_process, mandatory);

        m_tablespaceIndexesExtentSizeLarge.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesExtentSizeMedium.getFromParameters(m_process, mandatory);
        m_tablespaceIndexesExtentSizeSmall.getFromParameters(m_process, mandatory);

        // Port and service name are needed by getDbVersion, which getFromParameters calls after
        // this method returns.
        m_dbmsPort.getFromParameters(m_process, mandatory);
        m_dbmsServiceName.getFromParameters(m_process, mandatory);

    }

    /**
     * Get real DB Server name in case we provide an alias
     * 
     * @return
     * @throws PssInternalException
     */
    private String getRealDbServerName(boolean mandatory) throws PssInternalException
    {
        // The resolved name is cached in the request under dbms-real-server, so later calls in the
        // same process skip the lookup.
        String dbmsRealServerParameter = "dbms-real-server";
        String dbmsRealServer = m_process.getParameters().getParameterValue(dbmsRealServerParameter, false);
        if (dbmsRealServer != null)
            return dbmsRealServer;
        dbmsRealServer = getRealDbServerNameWorker(mandatory);
        // Only a non-null result is cached; null means that no server name was given.
        if (dbmsRealServer != null)
            m_process.getParameters().setParameter(dbmsRealServerParameter, dbmsRealServer);
        return dbmsRealServer;
    }

    /**
     * Get REAL DB Server
     * 
     * @return
     * @throws PssInternalException
     */
    private String getRealDbServerNameWorker(boolean mandatory) throws PssInternalException
    {
        // Null when the request has no server name and the name is not mandatory.
        String server = getDbmsServerName(mandatory);
        if (server == null)
            return null;

        // Looks the server up through this proxy, with the raw name in both name slots; the
        // integer and flag arguments are fixed.
        ServerLocator locator = new ServerLocator(server,
                server,
                0,
                true,
                false,
                true,
                true,
                m_proxy);

        DbServer dbServer = locator.locate();
        // A located server gives its full name; otherwise the name is returned as given.
        if (dbServer != null)
            return dbServer.getFullName();

        return server;
    }

    /**
     * return Host Name as declared in DB Parameters
     * 
     * @return
     * @throws PssInternalException
     */
    private String getDbmsServerName(boolean mandatory) throws PssInternalException
    {
        // Oracle takes the host from dbms-server; SQL Server derives it from dbms-instance.
        if (isOracleDbms())
        {
            String server = m_process.getParameters().getParameterValue("dbms-server", mandatory);
            if (server == null)
                return null;
            return server;
        }
        String instance = m_process.getParameters().getParameterValue("dbms-instance", mandatory);
        if (instance == null)
            return null;
        // For SQL Server the part before the first backslash is the host, so 'dbhost\SQL01' gives
        // 'dbhost'; a name with no backslash is returned whole.
        int slashPosition = instance.indexOf('\\');
        if (slashPosition == -1)
            return instance;
        return instance.substring(0, slashPosition);
    }

    /**
     * check if we oracle by parameter request or by registry
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean isOracleDbms() throws PssInternalException
    {
        // Depends on m_dbmsType being loaded, and is worked out again on every call.
        return getDbmsType() instanceof DbTypeOracle;
    }

    /**
     * check if we are sql using Windows authentication
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean isUsingWindowsAuthentication() throws PssInternalException
    {
        // False on Oracle, whatever flag is stored.
        return isSqlDbms() && m_isWindowsAuthentication.getValueBoolean();
    }

    /**
     * check if we are sql based on Parameter Request or Registry
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean isSqlDbms() throws PssInternalException
    {
        return getDbmsType() instanceof DbTypeSqlServer;
    }

    /**
     * Get the DB Server of PW server
     * 
     * @return
     * @throws PssInternalException
     */
    public DbServer getPwServer() throws PssInternalException
    {
        // Calls getPwServerName, which may overwrite m_pwServer.
        return DbServer.loadByProxyAndName(m_proxy, getPwServerName(), false, true);
    }

    /**
     * Return the PW server from the request, otherwise the focal server from the installations
     * 
     * @return
     * @throws PssInternalException
     */
    public String getPwServerName() throws PssInternalException
    {

        // Worked out again on each call; outside a request, the focal PW installation on this
        // proxy names the server.
        if (parametersInRequest(m_process))
            m_pwServer.getFromParameters(m_process);
        else
        {
            DbInstallation installation = DbInstallation.loadByProductAndType(m_proxy, RegisteredProductPw.PRODUCT_CODE,
                    InstallationCode.FOCAL, false, true);
            m_pwServer.setValue(installation.getServer().getName());
        }
        return m_pwServer.getValue();
    }

    /**
     * Verify the PW database by running the verify script
     * 
     * @param movePw
     * @throws PssInternalException
     */
    public void verifyDb(boolean movePw) throws PssInternalException
    {
        // Manual schema mode skips verification, unless this is a PW move.
        if (SchemaInstallScript.isManualSchemaMode(m_process, m_proxy) && !movePw)
            return;

        ScriptInput scriptInput = new ScriptInput();
        // Oracle verifies as the I3 user for a move or once focal PW is installed, and otherwise
        // as the DBA; SQL Server always verifies as the DBA.
        boolean useDba = true; // In case of Sql Server useDBA
        if (isOracleDbms())
        {
            if (movePw)
                useDba = false; // For PW\CMS move -- I3_user
            if (RegisteredProductPw.TYPE_FOCAL.isInstalled(m_proxy))
                useDba = false;
        }

        // forVerify set to true sends a single login under userid/password.
        addParametersForScript(scriptInput, useDba, true);
        String serviceId;

        // The verify service differs for each DBMS.
        if (isOracleDbms())
            serviceId = "pw-oracle-db-verify";
        else
            serviceId = "pw-mssql-db-verify";

        // Runs on the proxy identified by this object's proxy id.
        ScriptCollection script = new ScriptCollection(m_process, serviceId, scriptInput, "/proxy/"
                + m_proxy.getId(), false);
        script.setOldStdoutFormat(true, false);

        script.invoke();
    }

    /**
     * The login that owns the PW pool: the I3 user on Oracle and the DBA on SQL Server, matching
     * the choice in createPool.
     */
    public String getPwUser() throws PssInternalException
    {
        if (isOracleDbms())
        {
            return m_i3User.getValue();
        }
        return getDbaUser(); // For Sql Server
    }

    /**
     * Returns the stored encrypted value, not the decrypted one.
     */
    public String getPwEncryptedPassword() throws PssInternalException
    {
        if (isOracleDbms())
        {
            return m_i3EncryptedPassword.getValue();
        }
        return m_dbaEncryptedPassword.getValue();
    }

    public String getDbaUser()
    {
        return m_dbaUser.getValue();
    }

    public String getDbaEncryptedPassword()
    {
        return m_dbaEncryptedPassword.getValue();
    }

    public String getDbmsServer()
    {
        return m_dbmsServer.getValue();
    }

    public void setDbmsServer(String name) throws PssInternalException
    {
        m_dbmsServer.setValue(name);
    }

    /**
     * Text form of the port, which is 0 for SQL Server.
     */
    public String getDbmsPort()
    {
        return m_dbmsPort.getValue();
    }

    public String getDbmsInstance() throws PssInternalException
    {
        if (isOracleDbms())
        {
            return m_dbmsInstanceOracle.getValue();
        }
        return m_dbmsInstanceSqlServer.getValue();
    }

    /**
     * Routes by the current dbms type, so the type must be set first.
     */
    public void setDbmsInstance(String name) throws PssInternalException
    {
        if (isOracleDbms())
        {
            m_dbmsInstanceOracle.setValue(name);
        }
        else
        {
            m_dbmsInstanceSqlServer.setValue(name);
        }
    }

    public String getTablespacesFolder()
    {
        return m_tablespacesFolder.getValue();
    }

    public String getTablespaceTempName()
    {
        return m_tablespaceTempName.getValue();
    }

    public String getTablespaceTempFile()
    {
        return m_tablespaceTempFile.getValue();
    }

    public String getDbmsDatabase()
    {
        return m_dbmsDatabase.getValue();
    }

    /**
     * DB type based on the dbms type value
     * 
     * @return
     * @throws PssInternalException
     */
    public DbType getDbmsType() throws PssInternalException
    {
        // Each call uses a new factory to map the current name to a DbType, and every type check
        // goes through here.
        return new FactoryDbType().getByName(m_dbmsType.getValue());
    }

    /**
     * Check whether the DBMS parameters are in the request of a framework process that is not uninstalling
     * 
     * @param process
     * @return
     * @throws PssInternalException
     */
    public static boolean parametersInRequest(SetupProcess process) throws PssInternalException
    {
        // Each early false makes the constructor and getPwServerName fall back to the registry.
        if (process == null)
            return false;
        if (process.getMode() instanceof SetupModeUninstall)
            return false;
        if (!(process instanceof SetupProcessFramework))
            return false;
        // dbms-type is read as optional; when it is absent, the request carries no DBMS settings.
        String dbmsType = process.getParameters().getParameterValue("dbms-type", false);
        if (dbmsType == null)
            return false;
        // Component is still active
        if (process.getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false))
            return false;

        return true;

    }

    /**
     * Delete PW Registry location
     * 
     * @throws PssInternalException
     */
    public void remove() throws PssInternalException
    {
        // Deletes only the main PW directory; the file-group directory is a separate path and is
        // left in place.
        RegistryWrapper.delete(REGISTRY_FILE_PATH, m_proxy);
    }

}
