/*
 * Maps one server row to typed fields and back, and offers static lookups that turn a name, full
 * name, port or proxy into a DbServer. loadObject parses a result row into the fields, and
 * fillObjectProperties writes those same fields into a Parameters set under the same column names.
 * The private finders each run one named query from QUERIES_FILE and return the first row's id.
 * The public loadBy methods wrap that id in a DbServer in non-add mode, whose fields are filled
 * only when an accessor later calls load(). loadById instead reads the row at once, and the list
 * lookups live in DbServers.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

/**
 * Row mapping for one server in the table described by in_db_server.xml, keyed by the integer
 * SERVER_ID. Every accessor below calls load() before touching its field.
 */
public class DbServer extends DatabaseObjectKeyInteger {

    /**
     * Returned by getQueriesFile and passed to I3DbQuery by every finder and to cleanDeleted, so
     * all named queries used here must be defined in this one file.
     */
    private static final String QUERIES_FILE                = "in_db_server.xml";

    /**
     * Each column name doubles as a parameter name: the same string reads a row in loadObject,
     * writes it in fillObjectProperties, and binds a value in the finder queries. ID, PROXY, NAME
     * and MONITORED are public because DbServers uses them as parameter names too.
     */
    public  static final String ID                          = "SERVER_ID";
    public  static final String PROXY                       = "SERVER_PROXY";
    public  static final String NAME                        = "SERVER_NAME";
    private static final String FULL_NAME                   = "SERVER_FULL_NAME";
    private static final String PORT                        = "SERVER_PORT";
    private static final String HOME                        = "SERVER_HOME";
    private static final String FLAVOR                      = "SERVER_FLAVOR";
    private static final String TYPE                        = "SERVER_OS";
    private static final String VERSION                     = "SERVER_VERSION";
    private static final String MODEL                       = "SERVER_MODEL";
    private static final String CPUS                        = "SERVER_CPUS";
    private static final String CORES                       = "SERVER_CORES";

    private static final String BITS                        = "SERVER_BITS";
    private static final String RELAY                       = "SERVER_RELAY";
    private static final String ENABLED                     = "SERVER_ENABLED";
    public static final String MONITORED                   = "SERVER_MONITORED";
    private static final String INSTALLATION_AGENT          = "SERVER_INSTALLATION_AGENT";
    private static final String JRE                          = "SERVER_JRE";
    /**
     * Besides holding the deleted flag, this column decides m_monitored for rows read from data
     * older than 9.0.0.
     */
    private static final String DELETED                     = "SERVER_DELETED";
    private static final String VM                          = "SERVER_VM";
    private static final String SSL                         = "SERVER_SSL";
    private static final String SSL_PORT                    = "SERVER_SSL_PORT";
    private static final String CONSUMER                    = "SERVER_CONSUMER";
    private static final String CONSUME_TARGET              = "SERVER_CONSUME_TARGET";
    private static final String BIND                        = "SERVER_BIND";
    
    /**
     * Fields start unset and are filled either by loadObject from a row or by the setters;
     * fillObjectProperties writes all of them regardless of how they were set.
     */
    private String              m_name;
    private String              m_fullName;
    private int                 m_port;
    private String              m_installationFolder;
    /**
     * Holds whatever FactoryOsFlavor.getByDbName returned; fillObjectProperties calls getDbName on
     * it, so a null here fails the write.
     */
    private OsFlavor            m_osFlavor;
    private OsType              m_osType;
    private OsVersion           m_osVersion;
    private String              m_osHardwareModel;
    private int                 m_cpus;
    /**
     * For rows read from data older than 9.0.0 this is a copy of m_cpus rather than a stored
     * value.
     */
    private int                 m_cores;
    private int                 m_bits;
    private boolean             m_relay;
    private boolean             m_enabled;
    private boolean             m_installationAgent;
    private boolean             m_jre;
    private boolean             m_deleted;
    
    /**
     * Built from the PROXY id alone in loadObject; fillObjectProperties writes back only its
     * getId(), so any other state on this object is not saved with the server.
     */
    private DbProxy             m_proxy;
    private boolean             m_monitored;
    private boolean             m_vm;
    private boolean             m_ssl;
    /**
     * Zero whenever the SSL_PORT column yields no integer, so 0 cannot be told apart from an
     * absent port after loading.
     */
    private int                 m_sslPort;
    private boolean             m_consumer;
    /**
     * May be null; fillObjectProperties swaps null for BindVariable.NULL_VALUE when writing.
     */
    private String              m_consumeTarget;
    private boolean             m_bind;

    /**
     * Hands the row and prefix to the base class unchanged; DbServers.loadByQuery uses this
     * constructor with an empty prefix for every query row.
     */
    public DbServer(HashMap<String, String> row, String prefix) throws PssInternalException {
        super(row, prefix);
    }

    /**
     * Only the implicit no-argument base constructor runs, so no id and no row are supplied here.
     */
    public DbServer() throws PssInternalException {

    }

    /**
     * Every lookup in this class calls this with addMode false, and loadObject builds the proxy
     * the same way.
     */
    public DbServer(int id, boolean addMode) {
        super(id, addMode);
    }

    @Override
    protected boolean isUpdatable() {
        return true;
    }
    
    @Override
    protected String getQueriesFile() {
        return QUERIES_FILE;
    }
    
    @Override
    protected String getIdField() {
        // The key column; the finders read the same ID column from their result rows to build the
        // Integer they return.
        return ID;
    }

    /**
     * Fills the fields from one result row. Integer.parseInt on PORT, CPUS, BITS and PROXY throws
     * NumberFormatException if the column is null or not numeric, so those four columns must
     * always be present.
     */
    @Override
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) 
    	  throws PssInternalException {
        m_name                      = dbResult.get(NAME);
        m_fullName                  = dbResult.get(FULL_NAME);
        // parseInt gives a plain int, so a stored port outside the int range also throws here.
        m_port                      = Integer.parseInt(dbResult.get(PORT));
        m_installationFolder        = dbResult.get(HOME);

        String flavor                 = dbResult.get(FLAVOR);
        // A new factory is made per row; its getByDbName result is later turned back into a string
        // by getDbName in fillObjectProperties, so the two must agree for a loaded row to
        // round-trip.
        m_osFlavor                    = new FactoryOsFlavor().getByDbName(flavor);
        String type                   = dbResult.get(TYPE);
        m_osType                      = new FactoryOsType().getByDbName(type);
        
        // The raw version string is wrapped as is; fillObjectProperties writes it back through
        // toString.
        m_osVersion                 = new OsVersion(dbResult.get(VERSION));
        m_osHardwareModel           = dbResult.get(MODEL);
        String cpu                    = dbResult.get(CPUS);
        m_cpus                      = Integer.parseInt(cpu);
        String bits                   = dbResult.get(BITS);
        m_bits                      = Integer.parseInt(bits);
        // These four flags go through DbField.getIndication, while VM, SSL, CONSUMER and BIND
        // further down are read by comparing the raw value with "T".
        m_relay                     = new DbField(dbResult.get(RELAY)).getIndication();
        m_enabled                   = new DbField(dbResult.get(ENABLED)).getIndication();
        m_installationAgent         = new DbField(dbResult.get(INSTALLATION_AGENT)).getIndication();
        m_deleted                   = new DbField(dbResult.get(DELETED)).getIndication();
        
        // SERVER_MONITORED, SERVER_CORES and SERVER_JRE are read only for data from 9.0.0 or
        // later. For older data they are derived instead, so those columns may be absent there.
        if (isAtLeastVersion(fromVersion, "9.0.0")) {
            String monitored            = dbResult.get(MONITORED);
            m_monitored                 = new DbField(monitored).getIndication();
            String cores                = dbResult.get(CORES);
            // Only in this branch does SERVER_CORES have to be numeric; a null or non-numeric
            // value throws NumberFormatException here.
            m_cores                     = Integer.parseInt(cores);
            m_jre                       = new DbField(dbResult.get(JRE)).getIndication();
        }
        else {
            // Example of data older than 9.0.0: CPUS "4" with DELETED set gives cores 4, monitored
            // false and jre false.
            m_monitored                 = !m_deleted;
            m_cores                     = m_cpus;
            m_jre                       = false;
        }
        
        // Only the proxy id is taken here. The DbProxy is created in non-add mode from that id,
        // and none of its own columns are read in this method.
        int proxyId                 = Integer.parseInt(dbResult.get(PROXY));
        m_proxy                     = new DbProxy(proxyId, false);

        // The thin-client and virtualization columns are absent from older data; absent reads as
        // false, port 0 and no target.
        m_vm                        = "T".equals(dbResult.get(VM));
        m_ssl                       = "T".equals(dbResult.get(SSL));
        Integer sslPort             = new DbField(dbResult.get(SSL_PORT)).getInteger();
        // Example: an absent SSL_PORT gives getInteger null and so port 0; "8443" would give 8443.
        m_sslPort                   = (sslPort == null) ? 0 : sslPort.intValue();
        m_consumer                  = "T".equals(dbResult.get(CONSUMER));
        // getString is used so that an absent target can stay null and be written back as
        // NULL_VALUE.
        m_consumeTarget             = new DbField(dbResult.get(CONSUME_TARGET)).getString();
        m_bind                      = "T".equals(dbResult.get(BIND));

        // Always true; a bad row shows up as an exception from parseInt or the factories rather
        // than as a false return.
        return true;
    }

    /**
     * Writes every field, including the three 9.0.0 columns. A row loaded from older data is
     * therefore written back with the derived monitored, cores and jre values. Flavor, type,
     * version and proxy are dereferenced, so they must be set before this runs.
     */
    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        properties.setParameter(NAME, m_name);
        properties.setParameter(FULL_NAME, m_fullName);
        // The int fields go in as numbers, while the boolean fields below are each converted with
        // DbField.toIndication first.
        properties.setParameter(PORT, m_port);
        properties.setParameter(HOME, m_installationFolder);
        // getDbName, getDbName and toString on the next three lines dereference their fields, so a
        // server whose flavor, type or version is null cannot be written.
        properties.setParameter(FLAVOR, m_osFlavor.getDbName());
        properties.setParameter(TYPE, m_osType.getDbName());
        properties.setParameter(VERSION, m_osVersion.toString());
        properties.setParameter(MODEL, m_osHardwareModel);
        properties.setParameter(CPUS, m_cpus);
        properties.setParameter(CORES, m_cores);
        properties.setParameter(BITS, m_bits);
        properties.setParameter(RELAY, DbField.toIndication(m_relay));
        properties.setParameter(ENABLED, DbField.toIndication(m_enabled));
        properties.setParameter(MONITORED, DbField.toIndication(m_monitored));
        properties.setParameter(INSTALLATION_AGENT, DbField.toIndication(m_installationAgent));
        properties.setParameter(JRE, DbField.toIndication(m_jre));
        // m_proxy.getId() throws NullPointerException if the proxy was set to null.
        properties.setParameter(PROXY, m_proxy.getId());
        properties.setParameter(DELETED, DbField.toIndication(m_deleted));
        properties.setParameter(VM, DbField.toIndication(m_vm));
        properties.setParameter(SSL, DbField.toIndication(m_ssl));
        properties.setParameter(SSL_PORT, m_sslPort);
        properties.setParameter(CONSUMER, DbField.toIndication(m_consumer));
        // A null target is replaced with BindVariable.NULL_VALUE so the parameter is still set
        // when there is no target.
        properties.setParameter(CONSUME_TARGET, m_consumeTarget == null ? BindVariable.NULL_VALUE : m_consumeTarget);
        properties.setParameter(BIND, DbField.toIndication(m_bind));
    }
    
    /**
     * Like every accessor here, calls load() first, so reading a flag on an object built from an
     * id alone can hit the database.
     */
    public boolean getIsDeleted() throws PssInternalException {
        load();
        return m_deleted;
    }
    
    /**
     * Setters call load() before assigning, so the new value lands on an object whose other fields
     * are already filled.
     */
    public void setName(String name) throws PssInternalException {
        load();
        m_name = name;
    }

    public String getName() throws PssInternalException {
        load();
        return m_name;
    }

    public void setFullName(String name) throws PssInternalException {
        load();
        m_fullName = name;
    }

    public String getFullName() throws PssInternalException {
        load();
        return m_fullName;
    }

    /**
     * No null check; a null proxy is accepted here but makes fillObjectProperties throw when it
     * reads getId().
     */
    public void setProxy(DbProxy dbProxy) throws PssInternalException {
        load();
        m_proxy = dbProxy;
    }
    
    public DbProxy getProxy() throws PssInternalException {
        load();
        return m_proxy;
    }
    
    public void setRelay(boolean relay) throws PssInternalException {
        load();
        m_relay = relay;
    }
    
    public boolean getRelay() throws PssInternalException {
        load();
        return m_relay;
    }
    
    public void setEnabled(boolean enabled) throws PssInternalException {
        load();
        m_enabled = enabled;
    }
    
    public boolean getEnabled() throws PssInternalException {
        load();
        return m_enabled;
    }
    
    /**
     * Sets the same flag the finders filter on through the MONITORED parameter, so a server set
     * unmonitored drops out of lookups made with includeUnmonitored false once the change is
     * saved.
     */
    public void setMonitored(boolean enabled) throws PssInternalException {
        load();
        m_monitored = enabled;
    }
    
    public boolean getMonitored() throws PssInternalException {
        load();
        return m_monitored;
    }
    
    public void setInstallationAgent(boolean installationAgent) throws PssInternalException {
        load();
        m_installationAgent = installationAgent;
    }
    
    public boolean getInstallationAgent() throws PssInternalException {
        load();
        return m_installationAgent;
    }
    
    public void setJre(boolean jre) throws PssInternalException {
        load();
        m_jre = jre;
    }
    
    public boolean getJre() throws PssInternalException {
        load();
        return m_jre;
    }
    
    /**
     * True for a server that is a virtual machine.
     */
    public void setVm(boolean vm) throws PssInternalException {
        load();
        m_vm = vm;
    }

    public boolean getVm() throws PssInternalException {
        load();
        return m_vm;
    }

    public void setSsl(boolean ssl) throws PssInternalException {
        load();
        m_ssl = ssl;
    }

    public boolean getSsl() throws PssInternalException {
        load();
        return m_ssl;
    }

    /**
     * No range check; the value is stored and written as given, and 0 is also what loadObject uses
     * for no port.
     */
    public void setSslPort(int sslPort) throws PssInternalException {
        load();
        m_sslPort = sslPort;
    }

    public int getSslPort() throws PssInternalException {
        load();
        return m_sslPort;
    }

    public void setConsumer(boolean consumer) throws PssInternalException {
        load();
        m_consumer = consumer;
    }

    public boolean getConsumer() throws PssInternalException {
        load();
        return m_consumer;
    }

    /**
     * The name of the server a consumer takes its data from; null for none.
     */
    public void setConsumeTarget(String consumeTarget) throws PssInternalException {
        load();
        m_consumeTarget = consumeTarget;
    }

    public String getConsumeTarget() throws PssInternalException {
        load();
        return m_consumeTarget;
    }

    /**
     * True when the listener binds to the server's own address only.
     */
    public void setBind(boolean bind) throws PssInternalException {
        load();
        m_bind = bind;
    }

    public boolean getBind() throws PssInternalException {
        load();
        return m_bind;
    }

    public void setInstallationFolder(String folder) throws PssInternalException {
        load();
        m_installationFolder = folder;
    }
    
    public String getInstallationFolder() throws PssInternalException {
        load();
        return m_installationFolder;
    }
    
    /**
     * Stored without any range check.
     */
    public void setPort(int port) throws PssInternalException {
        load();
        m_port = port;
    }

    public int getPort() throws PssInternalException {
        load();
        return m_port;
    }

    /**
     * No null check here; a null flavor only fails later, in fillObjectProperties.
     */
    public void setOsFlavor(OsFlavor flavor) throws PssInternalException {
        load();
        m_osFlavor = flavor;
    }

    public OsFlavor getOsFlavor() throws PssInternalException {
        load();
        return m_osFlavor;
    }

    public void setOsType(OsType type) throws PssInternalException {
        load();
        m_osType = type;
    }

    public OsType getOsType() throws PssInternalException {
        load();
        return m_osType;
    }

    /**
     * No null check here; a null version fails later when fillObjectProperties calls toString on
     * it.
     */
    public void setOsVersion(OsVersion osVersion) throws PssInternalException {
        load();
        m_osVersion = osVersion;
    }

    public OsVersion getOsVersion() throws PssInternalException {
        load();
        return m_osVersion;
    }

    public void setOsHardwareModel(String osHardwareModel) throws PssInternalException {
        load();
        m_osHardwareModel = osHardwareModel;
    }

    public String getOsHardwareModel() throws PssInternalException {
        load();
        return m_osHardwareModel;
    }

    /**
     * Does not touch m_cores, even though loadObject derives cores from cpus for older data.
     */
    public void setCpus(int cpus) throws PssInternalException {
        load();
        m_cpus = cpus;
    }

    public int getCpus() throws PssInternalException {
        load();
        return m_cpus;
    }

    public void setCores(int cores) throws PssInternalException {
        load();
        m_cores = cores;
    }

    public int getCores() throws PssInternalException {
        load();
        return m_cores;
    }

    public void setBits(int bits) throws PssInternalException {
        load();
        m_bits = bits;
    }

    public int getBits() throws PssInternalException {
        load();
        return m_bits;
    }
    
    /**
     * The MONITORED parameter gets the inverse of includeUnmonitored: passing true sends a false
     * indication. Only the first row is used, so if several servers share the name, the query's
     * first row wins. Returns null when no row matches.
     */
    private static Integer findIdByName(String name, boolean includeUnmonitored) throws PssInternalException {
        // Each finder builds a fresh Parameters set, so nothing is shared between lookups.
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(NAME, name);
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        // Runs the named query from QUERIES_FILE; the filtering itself lives in that query, with
        // only the parameter names fixed here.
        I3DbQuery query = new I3DbQuery("GetServerIdByName", QUERIES_FILE, queryParameters);
        // skipToNextRow is called once: false means no rows and gives null, true positions on the
        // first row, whose ID is read next.
        if (!query.skipToNextRow()) {
            return null;
        }
        // new Integer throws NumberFormatException if the ID column is not numeric.
        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);
    }
    
    /**
     * Same contract as findIdByName, narrowed to one proxy. dbProxy must not be null.
     */
    private static Integer findIdByProxyAndName(DbProxy dbProxy, String name, boolean includeUnmonitored) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(NAME, name);
        // dbProxy.getId() throws NullPointerException if no proxy is given.
        queryParameters.setParameter(PROXY, dbProxy.getId());
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        I3DbQuery query = new I3DbQuery("GetServerIdByProxyAndName", QUERIES_FILE, queryParameters);
        if (!query.skipToNextRow()) {
            return null;
        }
        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);

    }

    /**
     * Same contract as findIdByName, matched on full name and port.
     */
    private static Integer findIdByFullNameAndPort(String name, int port, boolean includeUnmonitored) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(FULL_NAME, name);
        queryParameters.setParameter(PORT, port);
        // Example: includeUnmonitored true binds toIndication(false) under MONITORED, and false
        // binds toIndication(true).
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        I3DbQuery query = new I3DbQuery("GetServerIdByFullNameAndPort", QUERIES_FILE, queryParameters);
        if (!query.skipToNextRow()) {
            return null;
        }
        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);
    }

    /**
     * Same single-row contract as findIdByName, matched on the short name and port: null when no
     * row matches, otherwise the first row's id.
     */
    private static Integer findIdByNameAndPort(String name, int port, boolean includeUnmonitored) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(NAME, name);
        queryParameters.setParameter(PORT, port);
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        I3DbQuery query = new I3DbQuery("GetServerIdByNameAndPort", QUERIES_FILE, queryParameters);
        if (!query.skipToNextRow()) {
            return null;
        }
        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);
    }

    /**
     * Same single-row contract as findIdByName, matched on the full name only.
     */
    private static Integer findIdByFullName(String name, boolean includeUnmonitored) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(FULL_NAME, name);
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        I3DbQuery query = new I3DbQuery("GetServerIdByFullName", QUERIES_FILE, queryParameters);
        if (!query.skipToNextRow()) {
            return null;
        }
        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);
    }
    
    /**
     * Same single-row contract as findIdByName, matched on full name within one proxy; dbProxy
     * must not be null because its getId() is read.
     */
    private static Integer findIdByProxyAndFullName(DbProxy dbProxy, String name, boolean includeUnmonitored) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(FULL_NAME, name);
        queryParameters.setParameter(PROXY, dbProxy.getId());
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        I3DbQuery query = new I3DbQuery("GetServerIdByProxyAndFullName", QUERIES_FILE, queryParameters);
        if (!query.skipToNextRow()) {
            return null;
        }
        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);

    }

    /**
     * Same contract as findIdByName, matched on proxy, full name and port. dbProxy must not be
     * null.
     */
    private static Integer findIdByProxyFullNameAndPort(DbProxy dbProxy, String name, int port, boolean includeUnmonitored) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(FULL_NAME, name);
        queryParameters.setParameter(PORT, port);
        queryParameters.setParameter(PROXY, dbProxy.getId());
        queryParameters.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        I3DbQuery query = new I3DbQuery("GetServerIdByProxyFullNameAndPort", QUERIES_FILE, queryParameters);
        if (!query.skipToNextRow()) {
            return null;
        }
        String id = query.getCurrentRowColumnValue(ID);
        return new Integer(id);
    }

    /**
     * With mandatory set, a missing server throws error 17595 carrying the searched name as
     * "server". Otherwise a missing server gives null. The returned object is built from the id
     * alone, and its fields are read on first access.
     */
    public static DbServer loadByNameGlobal(String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
        Integer id = findIdByName(name, includeUnmonitored);
        if (id == null) {
            if (mandatory) {
                // The null first argument gives the exception no cause; the error number and the
                // "server" parameter are set next, and the same pattern repeats in every loadBy
                // method below.
                DatabaseException e = new DatabaseException(null, "server not found");
                e.setErrorNumber(17595);
                e.setParameter("server", name);
                throw e;
            }
            return null;
        }
        // addMode false, the same mode every lookup here uses.
        return new DbServer(id, false);
    }

    /**
     * Unlike the other lookups, this always throws 17595 when nothing matches. It returns the
     * server when exactly one matches, and null when several match. Callers can therefore tell
     * "absent" from "ambiguous".
     */
    public static DbServer loadByNameIfOnlyOne(String name, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
        // Unlike the other lookups, each matching row is turned into a full DbServer by
        // DbServers.loadByQuery, and onlyWithBa picks the query variant.
        DbServers dbServers = DbServers.loadByName(name, onlyWithBa, includeUnmonitored);
        if (dbServers.size() == 0) {
            DatabaseException e = new DatabaseException(null, "server not found");
            e.setErrorNumber(17595);
            e.setParameter("server", name);
            throw e;
        }
        // Example: one matching row returns that server; two rows fall through to null; zero rows
        // have already thrown above.
        if (dbServers.size() == 1) {
            return dbServers.getFirst();
        }
        return null;
    }

    /**
     * Same contract as loadByNameGlobal, restricted to servers under dbProxy.
     */
    public static DbServer loadByProxyAndName(DbProxy dbProxy, String name, boolean includeUnmonitored, boolean mandatory) 
            throws PssInternalException {
        // Passes dbProxy straight to the finder, so a null proxy throws NullPointerException
        // before any query runs.
        Integer id = findIdByProxyAndName(dbProxy, name, includeUnmonitored);
        if (id == null) {
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "server not found");
                e.setErrorNumber(17595);
                e.setParameter("server", name);
                throw e;
            }
            return null;
        }
        return new DbServer(id, false);
    }

    /**
     * Same contract as loadByNameGlobal. The exception parameter carries the full name, not the
     * port.
     */
    public static DbServer loadByFullNameAndPort(String fullName, int port, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
        Integer id = findIdByFullNameAndPort(fullName, port, includeUnmonitored);
        if (id == null) {
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "server not found");
                e.setErrorNumber(17595);
                e.setParameter("server", fullName);
                throw e;
            }
            return null;
        }
        return new DbServer(id, false);
    }

    /**
     * Same contract as loadByNameGlobal, matched on short name and port; the exception parameter
     * carries the name, not the port.
     */
    public static DbServer loadByNameAndPort(String name, int port, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
        Integer id = findIdByNameAndPort(name, port, includeUnmonitored);
        if (id == null) {
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "server not found");
                e.setErrorNumber(17595);
                e.setParameter("server", name);
                throw e;
            }
            return null;
        }
        return new DbServer(id, false);
    }

    /**
     * Same contract as loadByNameGlobal, matched on full name only; a missing server reports the
     * full name as "server".
     */
    public static DbServer loadByFullNameGlobal(String fullName, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
        Integer id = findIdByFullName(fullName, includeUnmonitored);
        if (id == null) {
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "server not found");
                e.setErrorNumber(17595);
                e.setParameter("server", fullName);
                throw e;
            }
            return null;
        }
        return new DbServer(id, false);
    }

    /**
     * Same contract as loadByNameGlobal, matched on full name within dbProxy, which must not be
     * null.
     */
    public static DbServer loadByProxyAndFullName(DbProxy dbProxy, String fullName, boolean includeUnmonitored, boolean mandatory) 
            throws PssInternalException {
        Integer id = findIdByProxyAndFullName(dbProxy, fullName, includeUnmonitored);
        if (id == null) {
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "server not found");
                e.setErrorNumber(17595);
                e.setParameter("server", fullName);
                throw e;
            }
            return null;
        }
        return new DbServer(id, false);
    }

    /**
     * Same contract as loadByNameGlobal, matched on proxy, full name and port; the exception
     * carries only the full name.
     */
    public static DbServer loadByProxyFullNameAndPort(DbProxy dbProxy, String fullName, int port, boolean includeUnmonitored, boolean mandatory) 
            throws PssInternalException {
        Integer id = findIdByProxyFullNameAndPort(dbProxy, fullName, port, includeUnmonitored);
        if (id == null) {
            if (mandatory) {
                DatabaseException e = new DatabaseException(null, "server not found");
                e.setErrorNumber(17595);
                e.setParameter("server", fullName);
                throw e;
            }
            return null;
        }
        return new DbServer(id, false);
    }

    /**
     * Unlike the name lookups, this reads the row right away through loadObjectFromDb, and
     * mandatory is passed on to it.
     */
    public static DbServer loadById(int id, boolean mandatory) throws PssInternalException {
        DbServer server = new DbServer(id, false);
        // loadObjectFromDb returns the base type, so the cast restores DbServer; what it returns
        // when the row is missing and mandatory is false is decided there.
        return (DbServer) server.loadObjectFromDb(mandatory);
    }
    
    //
    // Object loading
    //
    public DbInstallations getInstallations(boolean includeUnmonitored) throws PssInternalException {
        // Passes this server to DbInstallations, so the returned list depends on this object's id;
        // includeUnmonitored is forwarded unchanged.
        return DbInstallations.loadByServer(this, includeUnmonitored);
    }

    /**
     * Same delegation as getInstallations, for instances on this server.
     */
    public DbInstances getInstances(boolean includeUnmonitored) throws PssInternalException {
        return DbInstances.loadByServer(this, includeUnmonitored);
    }

    /**
     * Delegates to DatabaseObject.cleanDeleted using this class's queries file.
     */
    public static void cleanDeleted() throws PssInternalException {
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

    @Override
    public String getNiceDescription() throws PssInternalException {
        // getName() calls load(), so building this description can trigger a database read.
        return "server key(" + getId() + ") name (" + getName() + ")";
    }
}
