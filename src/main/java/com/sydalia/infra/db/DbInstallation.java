/*
 * Maps one installation row, which ties an installation type and product to a server, a version
 * string and a focal installation, to an object that is read and written through the named queries
 * in its queries file. Objects built from an id hold only the key, and each accessor calls load()
 * before it touches a field. loadObject turns the row's codes and ids into DbInstallationType,
 * DbProduct, DbServer and focal DbInstallation references, and fillObjectProperties turns them
 * back into parameters. Static loaders build a parameter set, run a lookup query and wrap the
 * first id found. add, update and delete follow the base write with a cache refresh, which the
 * static m_updateCache flag can switch off for every instance.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

public class DbInstallation extends DatabaseObjectKeyInteger
{
    /**
     * Queries file that every query of this class runs against; it also reaches the base class
     * through getQueriesFile and the shared cleanup through cleanDeleted.
     */
    private static final String QUERIES_FILE = "in_db_installation.xml";

    /**
     * Column and parameter names; only ID and MONITORED are public, so other code can use the same
     * names.
     */
    public static final String ID = "INSTALLATION_ID";
    private static final String TYPE = "INSTALLATION_TYPE_CODE";
    private static final String PRODUCT = "INSTALLATION_PRODUCT_CODE";
    private static final String SERVER = "INSTALLATION_SERVER";
    private static final String VERSION = "INSTALLATION_VERSION";
    private static final String FOCAL = "INSTALLATION_FOCAL_ID";
    private static final String ENABLED = "INSTALLATION_ENABLED";
    public static final String MONITORED = "INSTALLATION_MONITORED";
    private static final String CREATE_TIME = "INSTALLATION_CREATE_TIME";
    private static final String UPDATE_TIME = "INSTALLATION_UPDATE_TIME";

    /**
     * Global switch shared by all instances: when false, updateCache returns at once, so add,
     * update, delete and addIncludingTimes write without refreshing caches. Being volatile, a
     * change made on one thread is seen by the others.
     */
    public static volatile boolean m_updateCache = true;

    private DbInstallationType m_type;
    private DbProduct m_product;
    private DbServer m_server;
    private String m_version;
    /**
     * Installation this one points to; when null it is written as this object's own id, so a
     * stored row always has a focal id.
     */
    private DbInstallation m_focal;
    private boolean m_enabled;
    private long m_createTime;
    private long m_updateTime;
    private boolean m_monitored;

    /**
     * Builds the object from a row already read, whose column names carry the given prefix.
     */
    public DbInstallation(HashMap<String, String> newRow, String prefix) throws PssInternalException
    {
        super(newRow, prefix);
        // the row also carries the server's columns
        m_server = new DbServer(newRow, prefix);
    }

    /**
     * Empty object: no key and no fields are set here.
     */
    public DbInstallation() throws PssInternalException
    {
    }

    /**
     * Holds only the id; the other fields arrive through load(), which each accessor calls first.
     */
    public DbInstallation(int id, boolean addMode)
    {
        super(id, addMode);
    }

    public DbInstallation(int id, boolean addMode, boolean includeDeleted)
    {
        super(id, addMode, includeDeleted);
    }

    @Override
    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    @Override
    protected String getIdField()
    {
        return ID;
    }

    @Override
    protected boolean isUpdatable()
    {
        return true;
    }

    @Override
    protected void fillObjectProperties(Parameters p, boolean forDb) throws PssInternalException
    {
        // Booleans go out as DbField indications and times through DbField.toTime, the reverse of
        // the DbField reads in loadObject.
        p.setParameter(ENABLED, DbField.toIndication(m_enabled));
        p.setParameter(TYPE, m_type.getCode());
        p.setParameter(PRODUCT, m_product.getCode());
        p.setParameter(SERVER, m_server.getId());
        p.setParameter(VERSION, m_version);
        // An object without a focal names itself; for example installation 12 with m_focal null
        // writes FOCAL = 12.
        if (m_focal == null)
            p.setParameter(FOCAL, this.getId());
        else
            p.setParameter(FOCAL, m_focal.getId());
        p.setParameter(MONITORED, DbField.toIndication(m_monitored));
        p.setParameter(CREATE_TIME, DbField.toTime(m_createTime, false));
        p.setParameter(UPDATE_TIME, DbField.toTime(m_updateTime, false));
    }

    @Override
    protected boolean loadObject(HashMap<String, String> item, UpdateVersion fromVersion) throws PssInternalException
    {
        // Each code column is turned back into a typed code through RegisteredProducts and wrapped
        // in a non-add-mode object. Server and focal ids go through Integer.parseInt, so a null or
        // non-numeric value throws NumberFormatException.
        RegisteredProducts rp = RegisteredProducts.getInstance();

        String type = item.get(TYPE);
        m_type = new DbInstallationType(rp.produceInstallationDynamic(type), false);

        String product = item.get(PRODUCT);
        m_product = new DbProduct(rp.produceProduct(product), false);

        String server = item.get(SERVER);
        m_server = new DbServer(Integer.parseInt(server), false);

        String focal = item.get(FOCAL);
        // The focal is created from its id only, and reads its own row through load() when its
        // accessors run.
        m_focal = new DbInstallation(Integer.parseInt(focal), false);

        String enabled = item.get(ENABLED);
        m_enabled = new DbField(enabled).getIndication();

        m_version = item.get(VERSION);

        // Rows from a source version older than 9.0.0 do not read MONITORED: they count as
        // monitored, and a stored version of 8.5.0 becomes 8.7.0. From 9.0.0 on, MONITORED is read
        // the same way as ENABLED.
        if (isAtLeastVersion(fromVersion, "9.0.0"))
        {
            String monitored = item.get(MONITORED);
            m_monitored = new DbField(monitored).getIndication();
        }
        else
        {
            m_monitored = true;
            if (m_version.equals("8.5.0"))
                m_version = "8.7.0";
        }

        m_createTime = new DbField(item.get(CREATE_TIME)).getTime();
        m_updateTime = new DbField(item.get(UPDATE_TIME)).getTime();

        return true;
    }

    /**
     * Setter
     * 
     * @param enabled
     * @throws PssInternalException
     */
    public void setEnabled(boolean enabled) throws PssInternalException
    {
        // Every setter calls load() before assigning, the same as the getters, so the field is
        // changed on a loaded object.
        load();
        m_enabled = enabled;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean getEnabled() throws PssInternalException
    {
        load();
        return m_enabled;
    }

    /**
     * Setter
     * 
     * @param enabled
     * @throws PssInternalException
     */
    public void setMonitored(boolean enabled) throws PssInternalException
    {
        load();
        m_monitored = enabled;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean getMonitored() throws PssInternalException
    {
        load();
        return m_monitored;
    }

    /**
     * Setter
     * 
     * @param type
     * @throws PssInternalException
     */
    public void setType(DbInstallationType type) throws PssInternalException
    {
        load();
        m_type = type;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public DbInstallationType getType() throws PssInternalException
    {
        load();
        return m_type;
    }

    /**
     * Setter
     * 
     * @param product
     * @throws PssInternalException
     */
    public void setProduct(DbProduct product) throws PssInternalException
    {
        load();
        m_product = product;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public DbProduct getProduct() throws PssInternalException
    {
        load();
        return m_product;
    }

    /**
     * Setter
     * 
     * @param server
     * @throws PssInternalException
     */
    public void setServer(DbServer server) throws PssInternalException
    {
        load();
        m_server = server;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public DbServer getServer() throws PssInternalException
    {
        load();
        return m_server;
    }

    /**
     * Setter
     * 
     * @param version
     * @throws PssInternalException
     */
    public void setVersion(String version) throws PssInternalException
    {
        load();
        m_version = version;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public String getVersion() throws PssInternalException
    {
        load();
        return m_version;
    }

    /**
     * Setter
     * 
     * @param focal
     * @throws PssInternalException
     */
    public void setFocal(DbInstallation focal) throws PssInternalException
    {
        load();
        m_focal = focal;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public DbInstallation getFocal() throws PssInternalException
    {
        load();
        return m_focal;
    }

    /**
     * Delegates to DbInstanceInstallations with this object as the key and includeUnmonitored
     * passed unchanged.
     */
    public DbInstanceInstallations getInstallationInstances(boolean includeUnmonitored) throws PssInternalException
    {
        return DbInstanceInstallations.loadByInstallation(this, includeUnmonitored);
    }

    /**
     * Builds a key-only object and returns what loadObjectFromDb gives, cast to this type;
     * mandatory is passed through.
     */
    public static DbInstallation loadById(int id, boolean mandatory) throws PssInternalException
    {
        DbInstallation dbInst = new DbInstallation(id, false);
        return (DbInstallation) dbInst.loadObjectFromDb(mandatory);
    }

    /**
     * Only the query's first row is used, and any further rows are ignored. No row gives null or,
     * with mandatory set, a DatabaseException listing the parameters. The result carries just the
     * found id and reads its other columns through load() when an accessor runs.
     */
    private static DbInstallation loadByQuery(String query, Parameters params, boolean mandatory)
            throws PssInternalException
    {
        I3DbQuery iter = new I3DbQuery(query, QUERIES_FILE, params);
        if (!(iter.skipToNextRow()))
        {
            if (mandatory)
                throw new DatabaseException(null, "failed to locate installation by parameters:\n" + params.toString());
            return null;
        }
        Integer instId = iter.getCurrentRowColumnValueAsInteger(ID);

        return new DbInstallation(instId, false);
    }

    public static DbInstallation loadByServerProductAndType(DbServer server,
                                                            ProductCode product,
                                                            InstallationCode type,
                                                            boolean includeUnmonitored,
                                                            boolean mandatory)
            throws PssInternalException
    {
        Parameters params = new Parameters();
        params.setParameter(SERVER, server.getId());
        params.setParameter(PRODUCT, product);
        params.setParameter(TYPE, type);
        // The flag is inverted here and in the other loaders: includeUnmonitored false sends the
        // true indication for MONITORED, and true sends the false one.
        params.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));

        return loadByQuery("GetInstallationIdByServerProductAndType", params, mandatory);
    }

    /**
     * Scopes the lookup by proxy instead of by server, passing the proxy id under PROXY_ID.
     */
    public static DbInstallation loadByProductAndType(DbProxy proxy,
                                                      ProductCode product,
                                                      InstallationCode type,
                                                      boolean includeUnmonitored,
                                                      boolean mandatory)
            throws PssInternalException
    {
        Parameters params = new Parameters();
        params.setParameter(PRODUCT, product);
        params.setParameter(TYPE, type);
        params.setParameter("PROXY_ID", proxy.getId());
        params.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        return loadByQuery("GetInstallationIdByProxyProductAndType", params, mandatory);
    }

    /**
     * No server or proxy narrows this lookup, so when several installations match, the query's
     * first row wins.
     */
    public static DbInstallation loadByProductAndTypeUnique(ProductCode product,
                                                            InstallationCode type,
                                                            boolean includeUnmonitored,
                                                            boolean mandatory)
            throws PssInternalException
    {
        Parameters params = new Parameters();
        params.setParameter(PRODUCT, product);
        params.setParameter(TYPE, type);
        params.setParameter(MONITORED, DbField.toIndication(!includeUnmonitored));
        return loadByQuery("GetInstallationIdByProductAndType", params, mandatory);
    }

    /**
     * Overloads that take database objects turn them into codes and delegate to the code-based
     * loader with the same flags.
     */
    public static DbInstallation loadByServerProductAndType(DbServer server,
                                                            DbProduct product,
                                                            DbInstallationType type,
                                                            boolean includeUnmonitored,
                                                            boolean mandatory)
            throws PssInternalException
    {
        return loadByServerProductAndType(server, product.getProductCode(), type.getInstallationCode(),
                includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByProductAndType(DbProxy proxy,
                                                      DbProduct product,
                                                      DbInstallationType type,
                                                      boolean includeUnmonitored,
                                                      boolean mandatory)
            throws PssInternalException
    {
        return loadByProductAndType(proxy, product.getProductCode(), type.getInstallationCode(), includeUnmonitored,
                mandatory);
    }

    public static DbInstallation loadByProductAndTypeUnique(DbProduct product,
                                                            DbInstallationType type,
                                                            boolean includeUnmonitored,
                                                            boolean mandatory)
            throws PssInternalException
    {
        return loadByProductAndTypeUnique(product.getProductCode(), type.getInstallationCode(), includeUnmonitored,
                mandatory);
    }

    /**
     * Component-type overloads take the product and installation codes from the
     * ComponentInstallationType.
     */
    public static DbInstallation loadByComponentInstallationType(DbProxy proxy,
                                                                 ComponentInstallationType componentType,
                                                                 boolean includeUnmonitored,
                                                                 boolean mandatory)
            throws PssInternalException
    {
        return loadByProductAndType(proxy, componentType.getProductCode(), componentType.getInstallationCode(),
                includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByComponentInstallationTypeUnique(ComponentInstallationType componentType,
                                                                       boolean includeUnmonitored,
                                                                       boolean mandatory)
            throws PssInternalException
    {
        return loadByProductAndTypeUnique(componentType.getProductCode(), componentType.getInstallationCode(),
                includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByServerAndComponentInstallationType(DbServer server,
                                                                          ComponentInstallationType componentType,
                                                                          boolean includeUnmonitored,
                                                                          boolean mandatory)
            throws PssInternalException
    {
        return loadByServerProductAndType(server, componentType.getProductCode(), componentType.getInstallationCode(),
                includeUnmonitored, mandatory);
    }

    /**
     * Uses the component installation's own server, so this always goes through the server-scoped
     * lookup.
     */
    public static DbInstallation loadByComponentInstallation(ComponentInstallation installation,
                                                             boolean includeUnmonitored,
                                                             boolean mandatory)
            throws PssInternalException
    {
        return loadByServerProductAndType(installation.getServer(), installation.getComponentInstallationType()
                .getProductCode(), installation.getComponentInstallationType().getInstallationCode(),
                includeUnmonitored, mandatory);
    }

    @Override
    public String getNiceDescription() throws PssInternalException
    {
        // Each getter here calls load(), so describing a key-only object reads its row; product,
        // type and server must be non-null.
        return "installation id(" + getId() + ") product(" + getProduct().getCode() + ") code(" + getType().getCode()
                + ") server(" + getServer().getName() + ") version(" + getVersion() + ")";
    }

    /**
     * Returns the query itself, positioned on the first matching deleted row, so the caller reads
     * columns directly instead of getting an object. No row gives null or, with mandatory set, a
     * DatabaseException naming the product and installation codes.
     */
    public static I3DbQuery getDeletedInstallation(DbProxy proxy,
                                                   String productCode,
                                                   String installationCode,
                                                   boolean mandatory)
            throws PssInternalException
    {
        Parameters queryParameters = new Parameters();

        queryParameters.setParameter(PRODUCT, productCode);
        queryParameters.setParameter(TYPE, installationCode);
        queryParameters.setParameter("PROXY_ID", proxy.getId());
        queryParameters.setParameter("", installationCode);

        I3DbQuery query = new I3DbQuery("GetDeletedInstallationByProductAndInstallation", QUERIES_FILE, queryParameters);
        if (!(query.skipToNextRow()))
        {
            if (mandatory)
                throw new DatabaseException(null, "failed locating deleted installation " + productCode + "-"
                        + installationCode);
            return null;
        }
        return query;
    }

    /**
     * Perform clean up of all deleted installations
     * 
     * @throws PssInternalException
     */
    public static void cleanDeleted() throws PssInternalException
    {
        // Delegates to the shared DatabaseObject cleanup with this class's queries file.
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

    public long getUpdateTime() throws PssInternalException
    {
        load();
        return m_updateTime;
    }

    /**
     * Adds through the AddNewIncludingTimes query instead of the default add query, then refreshes
     * caches as add does.
     */
    public void addIncludingTimes() throws PssInternalException
    {
        super.add("AddNewIncludingTimes");
        updateCache();
    }

    public void deleteNoUpdateCache() throws PssInternalException
    {
        // Calls the base delete directly, skipping this class's delete override and its cache
        // refresh whatever m_updateCache holds.
        super.delete();
    }

    /**
     * Synchronized on this object, so two update calls on one instance run one at a time; the
     * cache refresh follows the write.
     */
    @Override
    public synchronized void update() throws PssInternalException
    {
        super.update();
        updateCache();
    }

    @Override
    public void add() throws PssInternalException
    {
        super.add();
        updateCache();
    }

    @Override
    public void delete() throws PssInternalException
    {
        super.delete();
        updateCache();
    }

    /**
     * Refreshes the communication, tree, agent and update caches in that order through a new
     * CacheUpdate; an exception from one step stops the steps after it.
     */
    private void updateCache() throws PssInternalException
    {
        if (m_updateCache == false)
            return;

        CacheUpdate update = new CacheUpdate();

        update.updateCommunication(true);
        update.updateTree();
        update.updateAgents();
        update.updateUpdate();
    }
}
