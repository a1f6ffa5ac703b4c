/*
 * Maps one row of the instance table to an object and offers static lookups that find instance ids
 * by name combined with server, technology, proxy or nothing else. Values travel in two
 * directions: loadObject reads them from a row map keyed by the column-name constants, and
 * fillObjectProperties writes them into a Parameters set under the same keys. Every public field
 * accessor calls the inherited load() before touching its field. The static finders run named
 * queries from the XML query file and return an id or null. The matching load methods then turn
 * that id into a DbInstance, or return null or throw depending on the mandatory flag.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;

public class DbInstance extends DatabaseObjectKeyInteger {

    /**
     * Name of the XML file that holds every named query this class runs. getQueriesFile returns
     * it, and the static methods pass it directly because they have no instance to ask.
     */
    private final static String QUERIES_FILE = "in_db_instance.xml";
    /**
     * These column names double as keys in the row map read by loadObject and as parameter names
     * written by fillObjectProperties and the finder queries. Renaming one changes both reading
     * and writing.
     */
    public static final String ID = "INSTANCE_ID";
    public static final String NAME = "INSTANCE_NAME";
    public static final String TECHNOLOGY_CODE = "INSTANCE_TECHNOLOGY_CODE";
    public static final String SERVER_ID = "INSTANCE_SERVER";
    private static final String VENDOR = "INSTANCE_VENDOR";
    private static final String ENABLED = "INSTANCE_ENABLED";
    public static final String MONITORED = "INSTANCE_MONITORED";
    public static final String CLUSTER = "INSTANCE_CLUSTER";
    private static final String CLUSTER_DATA = "INSTANCE_CLUSTER_DATA";
    private static final String APPLICATION = "INSTANCE_APPLICATION";
    private static final String DELETED = "INSTANCE_DELETED";
    private static final String CRITICALITY = "INSTANCE_CRITICALITY";
    private static final String FREE_TEXT1 = "INSTANCE_FREE_TEXT1";
    private static final String FREE_TEXT2 = "INSTANCE_FREE_TEXT2";
    private static final String FREE_TEXT3 = "INSTANCE_FREE_TEXT3";
    private static final String FREE_TEXT4 = "INSTANCE_FREE_TEXT4";
    /**
     * Read only by getCreateTime. fillObjectProperties never writes it, so creating or updating an
     * instance through this class does not set it.
     */
    private static final String CREATE_TIME = "INSTANCE_CREATE_TIME";

    private boolean m_enabled;
    private String m_name;
    private DbTechnology m_technology;
    private DbServer m_server;
    private String m_vendor;
    /**
     * Null means the instance has no cluster. loadObject stores null for a database-null column,
     * and fillObjectProperties writes it through wrapNullable.
     */
    private DbCluster m_cluster;
    private String m_clusterData;
    private String m_applicationCode;
    private boolean m_deleted;
    /**
     * Starts at 20 and keeps that value until loadObject or setCriticality replaces it.
     */
    private int m_criticalityCode = 20;
    /**
     * The four free texts start empty rather than null. loadObject assigns whatever the row map
     * holds, which is null when the key is absent, because HashMap.get returns null then.
     */
    private String m_freeText1 = "";
    private String m_freeText2 = "";
    private String m_freeText3 = "";
    private String m_freeText4 = "";
    private boolean m_monitored;

    /**
     * Constructor.
     */
    public DbInstance(HashMap<String, String> row, String prefix) throws PssInternalException {
        // The server object is built from the same row and prefix as the instance rather than
        // fetched separately by id.
        super(row, prefix);
        m_server = new DbServer(row, prefix);
    }

    public DbInstance() throws PssInternalException {
        super();
    }

    /**
     * Refers to an instance by id. addMode is handed unchanged to the base class.
     */
    public DbInstance(int id, boolean addMode) {
        super(id, addMode);
    }

    /**
     * Same as the two-argument form, with includeDeleted also passed through to the base class.
     */
    public DbInstance(int id, boolean addMode, boolean includeDeleted) {
        super(id, addMode, includeDeleted);
    }

    /**
     * Handle XML query file.
     */
    @Override
    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    /**
     * Handle Id field.
     */
    @Override
    protected String getIdField() {
        return ID;
    }

    /**
     * Fill in the object properties.
     */
    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        // m_technology and m_server are dereferenced without a check, so both must be set before
        // this runs. Vendor, cluster, cluster data and application go through wrapNullable, so
        // null can be written for them.
        properties.setParameter(NAME, m_name);
        properties.setParameter(TECHNOLOGY_CODE, m_technology.getCode());
        properties.setParameter(SERVER_ID, m_server.getId());
        properties.setParameter(VENDOR, DbField.wrapNullable(m_vendor));
        // Booleans are converted with toIndication, the form that loadObject turns back into
        // booleans with getIndication.
        properties.setParameter(ENABLED, DbField.toIndication(m_enabled));
        properties.setParameter(MONITORED, DbField.toIndication(m_monitored));
        properties.setParameter(CLUSTER, DbField.wrapNullable(m_cluster));
        properties.setParameter(CLUSTER_DATA, DbField.wrapNullable(m_clusterData));
        properties.setParameter(APPLICATION, DbField.wrapNullable(m_applicationCode));
        properties.setParameter(DELETED, DbField.toIndication(m_deleted));
        properties.setParameter(CRITICALITY, m_criticalityCode);
        properties.setParameter(FREE_TEXT1, m_freeText1);
        properties.setParameter(FREE_TEXT2, m_freeText2);
        properties.setParameter(FREE_TEXT3, m_freeText3);
        properties.setParameter(FREE_TEXT4, m_freeText4);
    }

    @Override
    protected boolean isUpdatable() {
        return true;
    }

    /**
     * Load object values from the DbResult.
     */
    @Override
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
            throws PssInternalException {

        // Each value is read by its column-name key. A key missing from the map yields null.
        m_name = dbResult.get(NAME);
        String technology = dbResult.get(TECHNOLOGY_CODE);
        // The stored technology string is resolved to a TechnologyCode through the product
        // registry, then wrapped in a DbTechnology constructed with false.
        TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technology);
        m_technology = new DbTechnology(technologyCode, false);
        String server = dbResult.get(SERVER_ID);
        // Only the server id is kept here. Integer.parseInt throws NumberFormatException if the
        // column is null or not numeric, so every row must carry a numeric server id.
        m_server = new DbServer(Integer.parseInt(server), false);
        m_vendor = dbResult.get(VENDOR);
        String enabled = dbResult.get(ENABLED);
        m_enabled = new DbField(enabled).getIndication();

        // cluster
        String cluster = dbResult.get(CLUSTER);
        // A database null in the cluster column means no cluster and is stored as null. Any other
        // value is parsed as a cluster id.
        if (new DbField(cluster).isDbNull()) {
            m_cluster = null;
        }
        else {
            m_cluster = new DbCluster(Integer.parseInt(cluster), false);
        }

        // cluster data
        String clusterData = dbResult.get(CLUSTER_DATA);
        // Values that DbField reports as database null become Java null. Any other string is kept
        // exactly as read.
        if (new DbField(clusterData).isDbNull()) {
            m_clusterData = null;
        }
        else {
            m_clusterData = clusterData;
        }

        // application
        String application = dbResult.get(APPLICATION);
        if (new DbField(application).isDbNull()) {
            m_applicationCode = null;
        }
        else {
            m_applicationCode = application;
        }

        String deleted = dbResult.get(DELETED);
        m_deleted = new DbField(deleted).getIndication();

        // The monitored column is read only when fromVersion is at least 9.0.0. Older rows derive
        // monitored from deleted, so a deleted instance loads as unmonitored and any other as
        // monitored. This relies on m_deleted having been set just above.
        if (isAtLeastVersion(fromVersion, "9.0.0")) {
            String monitored = dbResult.get(MONITORED);
            m_monitored = new DbField(monitored).getIndication();
        }
        else {
            m_monitored = !m_deleted;
        }

        String criticality = dbResult.get(CRITICALITY);
        // getInteger replaces the default of 20 on every load, whatever the column holds.
        m_criticalityCode = new DbField(criticality).getInteger();

        m_freeText1 = dbResult.get(FREE_TEXT1);
        m_freeText2 = dbResult.get(FREE_TEXT2);
        m_freeText3 = dbResult.get(FREE_TEXT3);
        m_freeText4 = dbResult.get(FREE_TEXT4);

        // Always returns true. No field is checked here for a missing value.
        return true;
    }

    public void setEnabled(boolean enabled) throws PssInternalException {
        // Calls load() before assigning, so any loading the base class does has finished before
        // the new value is stored. The change reaches the database only through a later write that
        // collects fields via fillObjectProperties.
        load();
        m_enabled = enabled;
    }

    public boolean getEnabled() throws PssInternalException {
        // Same load-first pattern as every field accessor, so even a getter can throw
        // PssInternalException from load().
        load();
        return m_enabled;
    }

    /**
     * The parameter is named enabled but sets only the monitored flag. That flag is stored
     * independently of m_enabled.
     */
    public void setMonitored(boolean enabled) throws PssInternalException {
        load();
        m_monitored = enabled;
    }

    public boolean getMonitored() throws PssInternalException {
        load();
        return m_monitored;
    }

    public void setName(String name) throws PssInternalException {
        load();
        m_name = name;
    }

    public String getName() throws PssInternalException {
        load();
        return m_name;
    }

    public void setClusterData(String clusterData) throws PssInternalException {
        load();
        m_clusterData = clusterData;
    }

    public String getClusterData() throws PssInternalException {
        load();
        return m_clusterData;
    }

    public void setCluster(DbCluster cluster) throws PssInternalException {
        load();
        m_cluster = cluster;
    }

    public DbCluster getCluster() throws PssInternalException {
        load();
        return m_cluster;
    }

    public void setVendor(String vendor) throws PssInternalException {
        load();
        m_vendor = vendor;
    }

    public String getVendor() throws PssInternalException {
        load();
        return m_vendor;
    }

    public void setServer(DbServer server) throws PssInternalException {
        load();
        m_server = server;
    }

    public DbServer getServer() throws PssInternalException {
        load();
        return m_server;
    }

    public void setTechnology(DbTechnology technology) throws PssInternalException {
        load();
        m_technology = technology;
    }

    public DbTechnology getTechnology() throws PssInternalException {
        load();
        return m_technology;
    }

    public TechnologyCode getTechnologyCode() throws PssInternalException {
        load();
        // Throws NullPointerException if no technology has been loaded or set.
        return m_technology.getTechnologyCode();
    }

    /**
     * The proxy of the instance is the proxy of its server.
     */
    public DbProxy getProxy() throws PssInternalException {
        // getServer loads this instance first. The server is then asked for its proxy.
        return getServer().getProxy();
    }

    /**
     * The id this instance has on its proxy, from the proxy translation table.
     */
    public int getTranslatedId() throws PssInternalException {
        // Looks up the translation row for this proxy and main id. The type key is the simple
        // class name, so renaming the class changes which translation rows match.
        return DbProxyTranslatedId.loadByProxyAndMainId(getProxy(), getId(), DbInstance.class.getSimpleName(), true).getIdProxy();
    }

    /**
     * One line naming the instance for messages, e.g. "Oracle ORCL(server1)".
     */
    public UiMessage getDescription() throws PssInternalException {
        // getTechnologyCode and getNiceString each call load(), so the instance is loaded before
        // the text is built.
        return new UiMessage(getTechnologyCode().getResourceTextSafe() + " " + getNiceString());
    }

    public void setApplicationCode(String code) throws PssInternalException {
        load();
        m_applicationCode = code;
    }

    public String getApplication() throws PssInternalException {
        load();
        return m_applicationCode;
    }

    public void setCriticality(int criticality) throws PssInternalException {
        load();
        m_criticalityCode = criticality;
    }

    public int getCriticality() throws PssInternalException {
        load();
        return m_criticalityCode;
    }

    public void setFreeText1(String freeText) throws PssInternalException {
        load();
        m_freeText1 = freeText;
    }

    public String getFreeText1() throws PssInternalException {
        load();
        return m_freeText1;
    }

    public void setFreeText2(String freeText) throws PssInternalException {
        load();
        m_freeText2 = freeText;
    }

    public String getFreeText2() throws PssInternalException {
        load();
        return m_freeText2;
    }

    public void setFreeText3(String freeText) throws PssInternalException {
        load();
        m_freeText3 = freeText;
    }

    public String getFreeText3() throws PssInternalException {
        load();
        return m_freeText3;
    }

    public void setFreeText4(String freeText) throws PssInternalException {
        load();
        m_freeText4 = freeText;
    }

    public String getFreeText4() throws PssInternalException {
        load();
        return m_freeText4;
    }

    /**
     * Load children
     */
    public DbInstanceInstallations getInstanceInstallations(boolean includeUnmonitored) throws PssInternalException {
        // Delegates to the child collection class with this object as the parent. Nothing is
        // cached here, so each call runs a fresh lookup.
        return (DbInstanceInstallations.loadByInstance(this, includeUnmonitored));
    }

    public DbDowntimeRules getDowntimeRules() throws PssInternalException {
        return (DbDowntimeRules.loadByInstance(this));
    }

    /**
     * Load minor instances dependent of this
     */
    public DbInstanceDependencies getDependentMinorInstances() throws PssInternalException {
        // This instance is the major side here. getDependentMajorInstances is the mirror call,
        // with this instance on the minor side.
        return (DbInstanceDependencies.loadByMajorInstance(this));
    }

    /**
     * Load major instances this dependent of
     */
    public DbInstanceDependencies getDependentMajorInstances() throws PssInternalException {
        return (DbInstanceDependencies.loadByMinorInstance(this));
    }

    /**
     * Load application tiers of this instance
     */
    public DbInstanceAppTiers getAppTiers() throws PssInternalException {
        return (DbInstanceAppTiers.loadByInstance(this));
    }

    public boolean getIsDeleted() throws PssInternalException {
        load();
        return m_deleted;
    }

    private static Integer findIdByServerTechnologyAndName(DbServer server, DbTechnology technology, String name,
            boolean includeUnmonitored) throws PssInternalException {
        try {
            Parameters queryParameters = new Parameters();
            // Sends the server id, technology code, name and a monitored indication that negates
            // includeUnmonitored. For example, includeUnmonitored false sends the indication for
            // true. The named query decides how that value filters rows.
            queryParameters.setParameter(SERVER_ID, server.getId());
            queryParameters.setParameter(TECHNOLOGY_CODE, technology.getCode());
            queryParameters.setParameter(NAME, name);
            queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));

            I3DbQuery query = new I3DbQuery("GetInstanceByServerTechnologyAndName", QUERIES_FILE, queryParameters);

            // No row means not found and yields null. Otherwise the first row's id is used; this
            // finder makes no uniqueness check.
            if (!query.skipToNextRow()) {
                return null;
            }

            return query.getCurrentRowColumnValueAsInteger(ID);
        }
        catch (RetrieverException e) {
            // Retrieval failures are rethrown as DatabaseException, with the search keys in the
            // message.
            throw new DatabaseException(e, "error loading instance by server " + server.getName() + ", technology "
                    + technology.getCode() + ", name " + name);
        }
    }

    private static Integer findIdByTechnologyAndName(DbTechnology technology, String name, boolean verifyUnique,
            boolean includeUnmonitored) throws PssInternalException {
        try {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(TECHNOLOGY_CODE, technology.getCode());
            queryParameters.setParameter(NAME, name);
            queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));

            I3DbQuery query = new I3DbQuery("GetInstanceByTechnologyAndName", QUERIES_FILE, queryParameters);

            if (!query.skipToNextRow()) {
                return null;
            }

            // The uniqueness check runs only once at least one row exists, and it uses
            // getAffectedRows. With two matches, verifyUnique true throws, while verifyUnique
            // false returns the first row's id.
            if (verifyUnique) {
                if (query.getAffectedRows() > 1) {
                    throw new DatabaseException(null, "instance name '" + name + "' of technology '"
                            + technology.getCode() + "' include unmonitored(" + includeUnmonitored
                            + ") is not unique");
                }
            }
            String id = query.getCurrentRowColumnValue(ID);

            // The id column is read as a string and parsed. A non-numeric value throws
            // NumberFormatException.
            return new Integer(id);
        }
        catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading instance by technology " + technology.getCode() + ", name "
                    + name);
        }
    }

    private static Integer findIdByProxyTechnologyAndName(DbProxy dbProxy, DbTechnology technology, String name,
            boolean verifyUnique,
            boolean includeUnmonitored) throws PssInternalException {
        try {
            Parameters queryParameters = new Parameters();
            // PROXY_ID is a literal parameter name rather than one of the column constants, and it
            // must match the name used inside the named query.
            queryParameters.setParameter("PROXY_ID", dbProxy.getId());
            queryParameters.setParameter(TECHNOLOGY_CODE, technology.getCode());
            queryParameters.setParameter(NAME, name);
            queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));

            I3DbQuery query = new I3DbQuery("GetInstanceByProxyTechnologyAndName", QUERIES_FILE, queryParameters);

            if (!query.skipToNextRow()) {
                return null;
            }

            if (verifyUnique) {
                if (query.getAffectedRows() > 1) {
                    throw new DatabaseException(null, "instance name '" + name + "' of technology '"
                            + technology.getCode() + "' include unmonitored(" + includeUnmonitored
                            + ") is not unique");
                }
            }
            String id = query.getCurrentRowColumnValue(ID);

            return new Integer(id);
        }
        catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading instance by technology " + technology.getCode() + ", name "
                    + name);
        }
    }

    private static Integer findIdByProxyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name,
            boolean verifyUnique, boolean includingDeletedServer,
            boolean includeUnmonitored) throws PssInternalException {
        String queryName;
        // The query name is the only thing includingDeletedServer changes; both queries receive
        // the same parameters.
        if (includingDeletedServer) {
            queryName = "GetInstanceByProxyAndNameIncludingDeletedServer";
        }
        else {
            // get by proxy - excluding deleted servers
            queryName = "GetInstanceByProxyAndName";
        }

        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(NAME, name);
        // The TechnologyCode object itself is set as the parameter here, whereas the
        // DbTechnology-based finders pass technology.getCode().
        queryParameters.setParameter(TECHNOLOGY_CODE, technologyCode);
        queryParameters.setParameter("PROXY_ID", dbProxy.getId());
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));

        I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, queryParameters);

        // As in the other finders, only the first row's id is used unless verifyUnique finds more
        // than one row.
        if (!query.skipToNextRow()) {
            return null;
        }

        if (verifyUnique) {
            if (query.getAffectedRows() > 1) {
                throw new DatabaseException(null, "instance name '" + name + "' include unmonitored("
                        + includeUnmonitored + ") is not unique");
            }
        }

        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);
    }

    public static DbInstance loadByServerTechnologyAndName(DbServer server, DbTechnology technology, String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {

        // The finder returns null for no match. With mandatory set, that becomes an exception
        // naming the search keys; otherwise the caller gets null.
        Integer id = findIdByServerTechnologyAndName(server, technology, name, includeUnmonitored);

        if (id == null) {
            if (mandatory) {
                throw new DatabaseException(null, "instance (server " + server.getName() + ", technology "
                        + technology.getCode() + ", name " + name + ") include unmonitored(" + includeUnmonitored
                        + ") not found in INFRA DB");
            }
            return null;
        }

        // Returns an object built from the id with addMode false. Unlike loadById, it does not
        // call loadObjectFromDb here.
        return new DbInstance(id.intValue(), false);
    }

    /**
     * This private overload takes its parameters in a different order from the public method of
     * the same name. The public wrappers fix verifyUnique and call it.
     */
    private static DbInstance loadByTechnologyAndName(DbTechnology technology, String name, boolean mandatory,
            boolean includeUnmonitored, boolean verifyUnique) throws PssInternalException {
        Integer id = findIdByTechnologyAndName(technology, name, verifyUnique, includeUnmonitored);

        if (id == null) {
            if (mandatory) {
                throw new DatabaseException(null, "instance (technology " + technology.getCode() + ", name " + name
                        + ") include unmonitored(" + includeUnmonitored + ") not found in INFRA DB");
            }
            return null;
        }

        return new DbInstance(id.intValue(), false);
    }

    private static DbInstance loadByProxyTechnologyAndName(DbProxy dbProxy, DbTechnology technology, String name,
            boolean includeUnmonitored,
            boolean mandatory, boolean verifyUnique) throws PssInternalException {

        Integer id = findIdByProxyTechnologyAndName(dbProxy, technology, name, verifyUnique, includeUnmonitored);

        if (id == null) {
            if (mandatory) {
                throw new DatabaseException(null, "instance (proxy " + dbProxy.getId() + " technology "
                        + technology.getCode() + ", name " + name + ") include unmonitored(" + includeUnmonitored
                        + ") not found in INFRA DB");
            }
            return null;
        }

        return new DbInstance(id.intValue(), false);
    }

    public static DbInstance loadByTechnologyAndName(DbTechnology technology, String name, boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {
        // verifyUnique is false, so when several instances match, the first row's instance is
        // returned.
        return loadByTechnologyAndName(technology, name, mandatory, includeUnmonitored, false);
    }

    public static DbInstance loadByProxyTechnologyAndName(DbProxy dbProxy, DbTechnology technology, String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {
        return loadByProxyTechnologyAndName(dbProxy, technology, name, includeUnmonitored, mandatory, false);
    }

    public static DbInstance loadByTechnologyAndNameUnique(DbTechnology technology, String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {
        // Same lookup as loadByTechnologyAndName, but with verifyUnique true. A name shared by
        // several instances of the technology throws instead of returning the first.
        return loadByTechnologyAndName(technology, name, mandatory, includeUnmonitored, true);
    }

    private static DbInstance loadByProxyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name,
            boolean mandatory, boolean verifyUnique, boolean includingDeletedServer,
            boolean includeUnmonitored) throws PssInternalException {

        Integer id =
                findIdByProxyAndName(dbProxy, technologyCode, name, verifyUnique, includingDeletedServer,
                        includeUnmonitored);

        if (id == null) {
            if (mandatory) {
                throw new DatabaseException(null, "instance " + "(name " + name + ") include unmonitored("
                        + includeUnmonitored + ") not found in INFRA DB");
            }
            return null;
        }

        return new DbInstance(id.intValue(), false);
    }

    /**
     * Load an instance by technology name and proxy.
     *
     * @param dbProxy the proxy
     * @param technologyCode the instance technology
     * @param name The instance name
     * @param includeUnmonitored Include instances that are marked as unmonitored
     * @param mandatory will throw exception if instance does not exist
     * @return The loaded instance
     * @throws PssInternalException
     */
    public static DbInstance loadByProxyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {
        // Passes verifyUnique false and includingDeletedServer false, so the query that excludes
        // deleted servers runs and the first match wins.
        return loadByProxyAndName(dbProxy, technologyCode, name, mandatory, false, false, includeUnmonitored);
    }

    /**
     * Load instance by proxy, technology code, and name - including deleted servers
     *
     * @param dbProxy
     * @param technologyCode
     * @param name Instance name
     * @param includeUnmonitored Include instances that are marked as unmonitored
     * @param mandatory will throw exception if instance does not exist
     * @return The loaded DbInstance
     * @throws PssInternalException
     */
    public static DbInstance loadByProxyAndNameIncludingDeletedServer(DbProxy dbProxy, TechnologyCode technologyCode,
            String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {
        // includingDeletedServer true selects the query that also searches instances on deleted
        // servers. Uniqueness is not checked.
        return loadByProxyAndName(dbProxy, technologyCode, name, mandatory, false, true, includeUnmonitored);
    }

    /**
     * Load instance by proxy, technology code, and name - verifying the name is unique
     *
     * @param dbProxy
     * @param technologyCode
     * @param name Instance name
     * @param includeUnmonitored Include instances that are marked as unmonitored
     * @param mandatory will throw exception if instance does not exist
     * @return The loaded DbInstance
     * @throws PssInternalException
     */
    public static DbInstance loadByProxyAndNameUnique(DbProxy dbProxy, TechnologyCode technologyCode, String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {
        // verifyUnique true makes a second matching row throw, searching only instances on servers
        // that are not deleted.
        return loadByProxyAndName(dbProxy, technologyCode, name, mandatory, true, false, includeUnmonitored);
    }

    /**
     * Load instance by server, technology code, and name
     *
     * @param server
     * @param technologyCode
     * @param name Instance name
     * @param includeUnmonitored Include instances that are marked as unmonitored
     * @param mandatory will throw exception if instance does not exist
     * @return The loaded DbInstance
     * @throws PssInternalException
     */
    public static DbInstance loadByServerTechnologyAndName(DbServer server, TechnologyCode technologyCode, String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {

        // The code is resolved to a DbTechnology with loadByCode and true, then the DbTechnology
        // overload does the search.
        DbTechnology dbTechnology = DbTechnology.loadByCode(technologyCode, true);

        return loadByServerTechnologyAndName(server, dbTechnology, name, includeUnmonitored, mandatory);
    }

    /**
     * load instance by technology code, and name
     *
     * @param technologyCode
     * @param name Instance name
     * @param includeUnmonitored Include instances that are marked as unmonitored
     * @param mandatory will throw exception if instance does not exist
     * @return The loaded DbInstance
     * @throws PssInternalException
     */
    public static DbInstance loadByTechnologyAndName(TechnologyCode technologyCode, String name,
            boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {
        // Same code-to-DbTechnology resolution as the server variant, followed by the non-unique
        // technology lookup.
        DbTechnology dbTechnology = DbTechnology.loadByCode(technologyCode, true);

        return loadByTechnologyAndName(dbTechnology, name, includeUnmonitored, mandatory);
    }

    /**
     * Load instance by proxy, technology code, and name .
     *
     * @param dbProxy
     * @param technologyCode
     * @param name Instance name
     * @param includeUnmonitored Include instances that are marked as unmonitored
     * @param mandatory will throw exception if instance does not exist
     * @return The loaded DbInstance
     * @throws PssInternalException
     */
    public static DbInstance loadByProxyTechnologyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name,
            boolean includeUnmonitored, boolean mandatory) throws PssInternalException {

        // Resolves the code the same way, then delegates to the DbTechnology overload, where
        // verifyUnique is false.
        DbTechnology dbTechnology = DbTechnology.loadByCode(technologyCode, true);

        return loadByProxyTechnologyAndName(dbProxy, dbTechnology, name, includeUnmonitored, mandatory);

    }

    /**
     * Return instance nice description.
     */
    @Override
    public String getNiceDescription() throws PssInternalException {
        // Every getter used here calls load(), and getServer().getName() requires a server to be
        // set.
        return "instance id(" + getId() + ") server(" + getServer().getName() + ") technology("
                + getTechnology().getCode() + ") name(" + getName() + ") monitored(" + getMonitored() + ")";
    }

    /**
     * Load by Id
     *
     * @throws PssInternalException
     */
    public static DbInstance loadById(int id, boolean mandatory) throws PssInternalException {

        // Unlike the name lookups, this loads from the database at once, passing mandatory to
        // loadObjectFromDb and casting its result back.
        DbInstance dbInstance = new DbInstance(id, false);
        return (DbInstance) dbInstance.loadObjectFromDb(mandatory);
    }

    /**
     * Load by Id
     *
     * @param id
     * @param mandatory
     * @throws PssInternalException
     */
    public static DbInstance loadById(String id, boolean mandatory) throws PssInternalException {
        // Integer.parseInt throws NumberFormatException for a non-numeric id before any query
        // runs.
        return loadById(Integer.parseInt(id), mandatory);
    }

    /**
     * update instance by id - tries to update all instances including deleted ones
     */
    public void updateByIdIncludingDeleted() throws PssInternalException {

        Parameters queryParameters = new Parameters();
        // Fields are collected the same way the base class collects them. ID is then added from
        // getKey() as a string, and UpdateByUniqueId uses it to pick the row.
        fillObjectProperties(queryParameters, true);// isForDb
        queryParameters.setParameter(ID, getKey().toString());

        I3DbQuery query = new I3DbQuery("UpdateByUniqueId", getQueriesFile(), queryParameters);

        // Zero affected rows means no row had this key. The exception carries the full parameter
        // set for logging.
        if (query.countAffectedRows() == 0) {
            DatabaseException e =
                    new DatabaseException(null, "failed updating object. id (" + getKey() + ") not found in INFRA DB");
            e.addLogAdditionalParameter(queryParameters);
            throw e;
        }
    }

    public static boolean updateByProxyAndNameIncludingDeleted(DbProxy dbProxy, String name)
            throws PssInternalException {
        Parameters queryParameters = new Parameters();
        // Sends only the name and proxy id, with no field of any instance, so the named query
        // alone defines what is changed. Returns true when at least one row was affected.
        queryParameters.setParameter(NAME, name);
        queryParameters.setParameter("PROXY_ID", dbProxy.getId());

        I3DbQuery query = new I3DbQuery("UpdateByProxyAndUniqueName", QUERIES_FILE, queryParameters);

        if (query.countAffectedRows() == 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * get id by server name, technology code, and name, including deleted ones
     */
    public static Integer getIncludingDeleted(String instanceName, String serverName, TechnologyCode technologyCode)
            throws PssInternalException {

        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(NAME, instanceName);
        // Matches by server name rather than server id and returns the first match's id or null.
        // There is no mandatory flag and no uniqueness check.
        queryParameters.setParameter(TECHNOLOGY_CODE, technologyCode);
        queryParameters.setParameter("SERVER_NAME", serverName);

        I3DbQuery query =
                new I3DbQuery("GetInstanceByServerTechnologyAndNameIncludingDeleted", QUERIES_FILE, queryParameters);

        if (!query.skipToNextRow()) {
            return null;
        }

        return query.getCurrentRowColumnValueAsInteger(ID);
    }

    /**
     * Check if instance exists by id, including deleted ones
     *
     * @throws PssInternalException
     */
    public static boolean existsIncludingDeleted(int id) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(ID, id);

        // Existence is judged solely by whether the query returns any row.
        I3DbQuery query = new I3DbQuery("GetByIdIncludingDeleted", QUERIES_FILE, queryParameters);

        if (!query.skipToNextRow()) {
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * @param name
     * @param includeUnmonitored
     * @return id
     * @throws PssInternalException
     */
    private static Integer findIdByNameUnique(String name, boolean includeUnmonitored) throws PssInternalException {

        // Uniqueness is always checked here, unlike the other finders: a second matching row
        // throws even though the first row alone would have matched.
        try {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(NAME, name);
            queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));

            I3DbQuery query = new I3DbQuery("GetInstanceByName", QUERIES_FILE, queryParameters);

            if (!query.skipToNextRow()) {
                return null;
            }

            if (query.getAffectedRows() > 1) {
                throw new DatabaseException(null, "instance name '" + name + "' include unmonitored("
                        + includeUnmonitored + ") is not unique");
            }

            String id = query.getCurrentRowColumnValue(ID);

            return new Integer(id);
        }
        catch (RetrieverException e) {
            throw new DatabaseException(e, "error loading instance by name " + name);
        }
    }

    /**
     * get an instance by name.
     *
     * @param name the instance name
     * @param includeUnmonitored if to include unmonitored instances
     * @param mandatory if to throw exception if not found
     * @return return instance specified, if exist.
     * @throws PssInternalException
     */
    public static DbInstance loadByNameUnique(String name, boolean includeUnmonitored,
            boolean mandatory) throws PssInternalException {

        // A null from the finder becomes an exception when mandatory is set. Multiple matches have
        // already thrown inside findIdByNameUnique.
        Integer id = findIdByNameUnique(name, includeUnmonitored);

        if (id == null) {
            if (mandatory) {
                throw new DatabaseException(null, "instance " + "(name " + name + ") include unmonitored("
                        + includeUnmonitored + ") not found in INFRA DB");
            }
            return null;
        }

        return new DbInstance(id.intValue(), false);
    }

    /**
     * Loads the instance the proxy knows by idProxy; null (or an exception when mandatory) when the
     * proxy has no such instance.
     */
    public static DbInstance loadByProxyAndTranslatedId(DbProxy dbProxy, int idProxy, boolean mandatory) throws PssInternalException {
        // mandatory is handed to the translation lookup rather than checked here. This method
        // returns null only when that lookup returns null.
        DbProxyTranslatedId translatedId =
                DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy, idProxy, DbInstance.class.getSimpleName(), mandatory);
        if (translatedId == null) {
            return null;
        }
        // The main id from the translation row becomes the key of the returned object, built
        // without loadObjectFromDb.
        return new DbInstance(translatedId.getIdMain(), false);
    }

    /**
     * The time the instance row was created, in ms.
     */
    public static long getCreateTime(int id) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(ID, id);
        I3DbQuery query = new I3DbQuery("GetCreateTimeById", QUERIES_FILE, queryParameters);
        if (!query.skipToNextRow()) {
            throw new DatabaseException(null, "instance id (" + id + ") not found in INFRA DB");
        }
        // The create-time column is read through DbField.getTime and unboxed with longValue. A
        // missing row throws instead of yielding a default.
        return new DbField(query.getCurrentRowColumnValue(CREATE_TIME)).getTime().longValue();
    }

    public static void cleanDeleted() throws PssInternalException {
        // Delegates to the shared base-class cleanup, passing this class's query file.
        DatabaseObject.cleanDeleted(DbInstance.QUERIES_FILE);

    }

    public String getNiceString() throws PssInternalException {
        // Forms name(serverName), the text getDescription appends after the technology text. Both
        // getters load first.
        return getName() + "(" + getServer().getName() + ")";
    }
}
