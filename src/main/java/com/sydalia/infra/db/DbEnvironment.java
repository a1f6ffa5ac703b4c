/*
 * Maps one environment row to an object and back. loadObject fills the fields from a query result
 * map, and fillObjectProperties writes them out again as named parameters. Every property getter
 * and setter calls the inherited load() before it touches its field. Static finders build
 * instances by id, by name among system-owned rows, or by an id translated through a proxy.
 * Instance methods fetch related tiers, tier connections, instances and servers through their
 * collection classes. The proxy and the application type are held as objects built from their
 * stored ids, while the original environment is kept only as an id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbEnvironment extends DatabaseObjectKeyInteger {
    // File with SQL Statements
    private static final String QUERIES_FILE = "in_db_environment.xml";

    // Environment properties in the full DB
    public static final int SYSTEM_OWNER_ID = -1;
    public static final String ID = "ENVIRONMENT_ID";
    public static final String NAME = "ENVIRONMENT_NAME";
    private static final String CORRELATION_CODE = "ENVIRONMENT_CORRELATION_CODE";
    private static final String TAC_APPLICATION = "ENVIRONMENT_TAC_APPLICATION";
    /**
     * Holds a user id, or SYSTEM_OWNER_ID (-1) for system environments, which are the only rows
     * the name lookups search.
     */
    public static final String OWNER_ID = "ENVIRONMENT_OWNER_ID";
    public static final String ORIGINAL_ID = "ENVIRONMENT_ORIGINAL_ID";
    /**
     * DIRTY and DELETED are written with DbField.toIndication and read back with getIndication, so
     * the stored value is the indication form rather than Java's true or false.
     */
    private static final String DIRTY = "ENVIRONMENT_DIRTY";
    private static final String DELETED = "ENVIRONMENT_DELETED";
    public static final String PROXY = "ENVIRONMENT_PROXY";
    private static final String FREE_TEXT1 = "ENVIRONMENT_FREE_TEXT1";
    private static final String FREE_TEXT2 = "ENVIRONMENT_FREE_TEXT2";
    private static final String FREE_TEXT3 = "ENVIRONMENT_FREE_TEXT3";
    private static final String FREE_TEXT4 = "ENVIRONMENT_FREE_TEXT4";
    private static final String FREE_TEXT5 = "ENVIRONMENT_FREE_TEXT5";
    public static final String APPLICATION_TYPE = "ENVIRONMENT_APPLICATION_TYPE";

    // Environment related fields
    private String m_name;
    private String m_correlationCode;
    private String m_tacApplication;
    private int m_ownerId;
    private int m_originalId;
    private boolean m_dirty;
    private boolean m_deleted;
    private DbProxy m_proxy;
    /**
     * The free texts start as empty strings only on a new object; loadObject replaces them with
     * whatever the map holds, which is null for a key the map lacks.
     */
    private String m_freeText1 = "";
    private String m_freeText2 = "";
    private String m_freeText3 = "";
    private String m_freeText4 = "";
    private String m_freeText5 = "";
    /**
     * Null means the environment has no application type, and it is stored as DbField.NULL.
     */
    private DbApplicationType m_applicationType;

    public DbEnvironment() throws PssInternalException {
    }

    public DbEnvironment(int environmentId, boolean isAdding) {
        super(environmentId, isAdding);
    }

    /*
     * Create environment instance from a hash map that was result of a query.
     */
    public DbEnvironment(HashMap<String, String> dbResult) throws PssInternalException {
        super(dbResult, "");
    }

    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    protected String getIdField() {
        return ID;
    }

    /**
     * Nullable strings go through DbField.wrapNullable and booleans through DbField.toIndication,
     * matching the forms loadObject reads back. m_proxy must be set before this runs, because its
     * id is read without a null check.
     */
    protected void fillObjectProperties(Parameters parameters, boolean isAdding) throws PssInternalException {
        parameters.setParameter(NAME, m_name);
        parameters.setParameter(CORRELATION_CODE, DbField.wrapNullable(m_correlationCode));
        parameters.setParameter(TAC_APPLICATION, DbField.wrapNullable(m_tacApplication));
        parameters.setParameter(OWNER_ID, m_ownerId);
        parameters.setParameter(ORIGINAL_ID, m_originalId);
        parameters.setParameter(DIRTY, DbField.toIndication(m_dirty));
        parameters.setParameter(DELETED, DbField.toIndication(m_deleted));
        parameters.setParameter(PROXY, m_proxy.getId());
        parameters.setParameter(FREE_TEXT1, m_freeText1);
        parameters.setParameter(FREE_TEXT2, m_freeText2);
        parameters.setParameter(FREE_TEXT3, m_freeText3);
        parameters.setParameter(FREE_TEXT4, m_freeText4);
        parameters.setParameter(FREE_TEXT5, m_freeText5);
        // An application type with id 7 is written as "7"; no type is written as DbField.NULL.
        parameters.setParameter(APPLICATION_TYPE, m_applicationType == null ? DbField.NULL : Integer.toString(m_applicationType.getId()));
    }

    protected boolean isUpdatable() {
        return true;
    }

    /**
     * Reads every column from the row map. OWNER_ID, ORIGINAL_ID and the flags go through DbField,
     * but the proxy and the application type are parsed directly. Always returns true.
     */
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion objectVersionInt)
            throws PssInternalException {
        m_name = dbResult.get(NAME);
        m_correlationCode = dbResult.get(CORRELATION_CODE);
        m_tacApplication = dbResult.get(TAC_APPLICATION);
        m_ownerId = new DbField(dbResult.get(OWNER_ID)).getInteger();
        m_originalId = new DbField(dbResult.get(ORIGINAL_ID)).getInteger();
        m_dirty = new DbField(dbResult.get(DIRTY)).getIndication();
        m_deleted = new DbField(dbResult.get(DELETED)).getIndication();
        // Parsed with Integer.parseInt, so a missing or non-numeric proxy value throws
        // NumberFormatException instead of being handled by DbField.
        int proxyId = Integer.parseInt(dbResult.get(PROXY));
        // Only the stored id is used here; the proxy is built with isAdding false, not fetched as
        // a whole row.
        m_proxy = new DbProxy(proxyId, false);
        m_freeText1 = dbResult.get(FREE_TEXT1);
        m_freeText2 = dbResult.get(FREE_TEXT2);
        m_freeText3 = dbResult.get(FREE_TEXT3);
        m_freeText4 = dbResult.get(FREE_TEXT4);
        m_freeText5 = dbResult.get(FREE_TEXT5);
        String applicationType = dbResult.get(APPLICATION_TYPE);
        // A value counts as no type when DbField reports it as a DB null or when it equals
        // DbField.NULL. Any other value must parse as an integer, or NumberFormatException is
        // thrown.
        m_applicationType = new DbField(applicationType).isDbNull() || DbField.NULL.equals(applicationType) ? null : new DbApplicationType(Integer.parseInt(applicationType), false);
        // Return 'true' to the outer loop to determine that our data was retrieved OK.
        return (true);
    }

    /**
     * Like every setter in this class, this calls load() before it assigns the field.
     */
    public void setProxy(DbProxy newProxy) throws PssInternalException {
        load();
        m_proxy = newProxy;
    }

    public DbProxy getProxy() throws PssInternalException {
        load();
        return (m_proxy);
    }

    public void setName(String name) throws PssInternalException {
        load();
        m_name = name;
    }

    public String getName() throws PssInternalException {
        load();
        return (m_name);
    }

    public void setCorrelationCode(String correlationCode) throws PssInternalException {
        load();
        m_correlationCode = correlationCode;
    }

    public String getCorrelationCode() throws PssInternalException {
        load();
        return (m_correlationCode);
    }

    public void setTacApplication(String tacApplication) throws PssInternalException {
        load();
        m_tacApplication = tacApplication;
    }

    public void setDirty(boolean dirty) throws PssInternalException {
        load();
        m_dirty = dirty;
    }

    public void setOwnerId(int ownerId) throws PssInternalException {
        load();
        m_ownerId = ownerId;
    }

    public void setOriginalId(int originalId) throws PssInternalException {
        load();
        m_originalId = originalId;
    }

    public String getTacApplication() throws PssInternalException {
        load();
        return (m_tacApplication);
    }

    /**
     * Each call runs a new query through DbAppTiers; nothing is cached on this object.
     */
    public DbAppTiers getAppTiersSorted() throws PssInternalException {
        return (DbAppTiers.loadByEnvironmentSorted(this));
    }

    /**
     * Returns the same sorted list as getAppTiersSorted.
     */
    public DbAppTiers getAppTiers() throws PssInternalException {
        return getAppTiersSorted();
    }

    public DbAppTiers getTiersSortedByOrder() throws PssInternalException {
        return DbAppTiers.loadByEnvironmentSortedByOrder(this);
    }

    public DbApptiersConnections getAppTiersConnections() throws PssInternalException {
        return DbApptiersConnections.loadByEnvironment(this);
    }

    /**
     * Passing false leaves out unmonitored instances; getServers relies on that.
     */
    public DbInstances getInstances(boolean includeUnmonitored) throws PssInternalException {
        return DbInstances.loadByEnvironment(this, includeUnmonitored);
    }

    /**
     * The servers of the monitored instances of the environment, each once.
     */
    public DbServers getServers() throws PssInternalException {
        // addIfNotExists skips a server that is already collected, so three instances on two
        // servers yield two entries.
        DbServers servers = new DbServers();
        for (DbInstance dbInstance : getInstances(false)) {
            servers.addIfNotExists(dbInstance.getServer());
        }
        return servers;
    }

    public void setApplicationType(DbApplicationType applicationType) throws PssInternalException {
        load();
        m_applicationType = applicationType;
    }

    /**
     * The application type the environment was created from; null for none.
     */
    public DbApplicationType getApplicationType() throws PssInternalException {
        load();
        return m_applicationType;
    }

    public boolean getDirty() throws PssInternalException {
        load();
        return (m_dirty);
    }

    public int getOwnerId() throws PssInternalException {
        load();
        return (m_ownerId);
    }

    public int getOriginalId() throws PssInternalException {
        load();
        return (m_originalId);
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

    public void setFreeText5(String freeText) throws PssInternalException {
        load();
        m_freeText5 = freeText;
    }

    public String getFreeText5() throws PssInternalException {
        load();
        return m_freeText5;
    }

    /**
     * Passes true for raiseExceptionIfNotFound, so an original id with no matching row is reported
     * as an error rather than returned as null.
     */
    public DbEnvironment getOriginalEnvironment() throws PssInternalException {
        load();
        return loadById(m_originalId, true);
    }

    public boolean getIsDeleted() throws PssInternalException {
        load();
        return m_deleted;
    }

    /**
     * Runs GetEnvironmentByNameAndOwner and builds the result from the first row only; any further
     * rows are ignored. It returns null when no row matches, and turns a RetrieverException into a
     * DatabaseException that carries the name.
     */
    private static EnhancedDbEnvironment findEnvironmentByName(String environmentName,
            int userId) throws PssInternalException {
        EnhancedDbEnvironment result;
        try {
            Parameters parameters = new Parameters();
            parameters.setParameter(NAME, environmentName);
            parameters.setParameter(OWNER_ID, userId);
            I3DbQuery query = new I3DbQuery("GetEnvironmentByNameAndOwner",
                    QUERIES_FILE, parameters);
            if (query.skipToNextRow()) {
                // Create retrieval environment object from the result
                result = new EnhancedDbEnvironment(query.getCurrentRowValues());
            } else {
                // There is no such environment
                result = null;
            }
        } catch (RetrieverException e) {
            // We have a problem in getting the environment from the DB.
            throw new DatabaseException(e, "error loading environment by name ("
                    + environmentName + ")");
        }

        return result;
    }

    public static EnhancedDbEnvironment loadSystemEnvironmentByName(String environmentName,
            boolean raiseExceptionIfNotFound) throws PssInternalException {

        // Always searches with SYSTEM_OWNER_ID, so environments owned by a user are never found by
        // name.
        EnhancedDbEnvironment result = findEnvironmentByName(environmentName,
                SYSTEM_OWNER_ID);

        if (result == null) {
            // Unless an exception was requested, it is responsibility of the
            // caller to analyze the results that were returned.
            if (raiseExceptionIfNotFound) {
                // No underlying exception exists here, so null is passed as the cause.
                throw new DatabaseException(null, "environment (name " + environmentName
                        + ") not found in INFRA DB");
            }
        }

        return result;
    }

    /**
     * Just delegates: mandatory becomes raiseExceptionIfNotFound, and the search still covers only
     * system-owned environments.
     */
    public static EnhancedDbEnvironment loadByName(String environmentName, boolean mandatory) throws PssInternalException {
        return loadSystemEnvironmentByName(environmentName, mandatory);
    }

    /**
     * Loads the environment the proxy knows by idProxy; null (or an exception when mandatory) when
     * the proxy has no such environment.
     */
    public static DbEnvironment loadProxyAndTranslatedId(DbProxy dbProxy, int idProxy, boolean mandatory) throws PssInternalException {
        // The translation is keyed by the simple class name "DbEnvironment"; mandatory is passed
        // on, so DbProxyTranslatedId decides what happens when nothing is found.
        DbProxyTranslatedId translatedId =
                DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy, idProxy, DbEnvironment.class.getSimpleName(), mandatory);
        if (translatedId == null) {
            return null;
        }
        // Built from the main id with isAdding false; its columns are fetched only when an
        // accessor calls load().
        return new DbEnvironment(translatedId.getIdMain(), false);
    }

    public static DbEnvironment loadById(int id, boolean raiseExceptionIfNotFound)
            throws PssInternalException {
        DbEnvironment dbEnvironment = new DbEnvironment(id, false);

        // The cast assumes loadObjectFromDb returns this same kind of object, or null when not
        // found and no exception was requested.
        return (DbEnvironment) dbEnvironment.loadObjectFromDb(raiseExceptionIfNotFound);
    }

    public static void cleanDeleted() throws PssInternalException {
        // Delegates to the inherited cleanup with this class's queries file.
        cleanDeleted(QUERIES_FILE);
    }
}
