/*
 * Maps one application tier row to and from the database through the base class's persistence
 * hooks. loadObject turns a result row into fields and fillObjectProperties turns the fields back
 * into named parameters for the queries in QUERIES_FILE. Public accessors call load() before
 * reading or writing a field. The static finders either query for a single id and return an
 * id-only object, or scan the sorted list from DbAppTiers for a match. The proxy is shared with
 * the environment: getProxy falls back to the environment's proxy, and that effective proxy is
 * what gets saved.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.applications.core.InterfaceLocation;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

/**
 * An application tier row in an environment. Accessors call load() before touching a field,
 * because loadObject assigns the fields and would overwrite any value set earlier.
 */
public class DbAppTier extends DatabaseObjectKeyInteger implements InterfaceLocation
{
    /**
     * The query names used by findIdByEnvironmentAndName and the cleanup in cleanDeleted are
     * resolved in this file.
     */
    private static final String QUERIES_FILE = "in_db_apptier.xml";

    /**
     * Public so that other code can read the id column from rows of this table;
     * findIdByEnvironmentAndName reads it from the query result.
     */
    public static final String ID = "APPTIER_ID";
    /**
     * Each column name is used both as a result-row key in loadObject and as a parameter name in
     * fillObjectProperties, so a rename must match the queries file on both sides.
     */
    private static final String NAME = "APPTIER_NAME";
    private static final String ENVIRONMENT_ID = "APPTIER_ENVIRONMENT_ID";
    private static final String TECHNOLOGY_CODE = "APPTIER_TECHNOLOGY_CODE";
    private static final String ORDER = "APPTIER_ORDER";
    private static final String TECHNOLOGY_TYPE = "APPTIER_TECHNOLOGY_TYPE";
    private static final String FRONT_END = "APPTIER_FRONT_END";
    private static final String TAC_ORDER = "APPTIER_TAC_ORDER";
    private static final String SPR_ORDER = "APPTIER_SPR_ORDER";
    private static final String APPLICATION_CODE = "APPTIER_APPLICATION_CODE";
    private static final String DELETED = "APPTIER_DELETED";
    private static final String PROXY = "APPTIER_PROXY";
    private static final String TRANSLATED_ID = "APPTIER_TRANSLATED_ID";
    private static final String LOCATION_X = "APPTIER_LOCATION_X";
    private static final String LOCATION_Y = "APPTIER_LOCATION_Y";
    private static final String ORIGINAL_APPTIER_APPLICATION = "APPTIER_ORIGINAL_APPTIER_APPLICATION";

    private String m_name;
    private DbEnvironment m_environment;
    private DbTechnology m_technology;
    private int m_order;
    /**
     * Stays null when the column is DB null on a fresh object, and is then written out as DB null
     * through wrapNullable.
     */
    private DbTechnologyType m_technologyType;
    private boolean m_frontEnd;
    private int m_tacOrder;
    private int m_sprOrder;
    /**
     * Holds an empty string after a load with a missing column, so a null here can only come from
     * setApplicationCode.
     */
    private String m_applicationCode;
    private boolean m_deleted;
    /**
     * Null means the tier has no proxy of its own; getProxy then answers with the environment's
     * proxy.
     */
    private DbProxy m_proxy;
    /**
     * Defaults to 0 when the column is absent or DB null, through toInt.
     */
    private int m_translatedId;
    private int m_locationX;
    private int m_locationY;
    /**
     * Null when the column is DB null; written back as DbField.NULL.
     */
    private DbApplicationApptier m_originalApptierApplication;


    public DbAppTier() throws PssInternalException
    {
    }

    public DbAppTier(int id, boolean addMode)
    {
        super(id, addMode);
    }

    /**
     * The environment, technology and technology type are all built from the same unprefixed row
     * that the base class reads.
     */
    public DbAppTier(HashMap<String, String> row) throws PssInternalException
    {
        // The base class gets an empty prefix, so the row's columns are read under their plain
        // names.
        super(row, "");
        m_environment = new DbEnvironment(row);
        m_technology = new DbTechnology(row);
        m_technologyType = new DbTechnologyType(row);
    }


    protected String getIdField()
    {
        return ID;
    }

    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    protected boolean isUpdatable()
    {
        return true;
    }

    /**
     * m_environment and m_technology must be non-null, since their getters are called directly.
     * The technology type and application code may be absent and go out through wrapNullable.
     */
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
    {
        properties.setParameter(NAME, m_name);
        properties.setParameter(ENVIRONMENT_ID, m_environment.getId());
        properties.setParameter(TECHNOLOGY_CODE, m_technology.getCode());
        properties.setParameter(ORDER, m_order);
        // wrapNullable lets a tier without a technology type be stored with a DB-null column.
        properties.setParameter(TECHNOLOGY_TYPE, DbField.wrapNullable(m_technologyType));
        properties.setParameter(FRONT_END, DbField.toIndication(m_frontEnd));
        properties.setParameter(TAC_ORDER, m_tacOrder);
        properties.setParameter(SPR_ORDER, m_sprOrder);
        properties.setParameter(APPLICATION_CODE, DbField.wrapNullable(m_applicationCode));
        properties.setParameter(DELETED, DbField.toIndication(m_deleted));
        // Uses getProxy rather than m_proxy, so a tier with no proxy of its own is saved with its
        // environment's proxy id. On the next load that id is read back as the tier's own proxy.
        properties.setParameter(PROXY, getProxy().getId());
        properties.setParameter(TRANSLATED_ID, m_translatedId);
        properties.setParameter(LOCATION_X, m_locationX);
        properties.setParameter(LOCATION_Y, m_locationY);
        // The id is turned into text by hand so that DbField.NULL can stand in the same
        // string-typed slot; an original tier with id 12 is written as "12".
        properties.setParameter(ORIGINAL_APPTIER_APPLICATION, m_originalApptierApplication == null ? DbField.NULL : Integer.toString(m_originalApptierApplication.getId()));
    }

    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
    {
        m_name = dbResult.get(NAME);

        String environmentId = dbResult.get(ENVIRONMENT_ID);
        // The environment id must be numeric, or parseInt throws NumberFormatException. The
        // environment is built as an id-only object with addMode false.
        m_environment = new DbEnvironment(Integer.parseInt(environmentId), false);

        String technologyCodeString = dbResult.get(TECHNOLOGY_CODE);
        // The technology code string is resolved through RegisteredProducts rather than parsed
        // here.
        TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCodeString);
        // A code that RegisteredProducts cannot produce fails here, before any later field is
        // read.
        m_technology = new DbTechnology(technologyCode, false);

        String order = dbResult.get(ORDER);
        // The order column must be numeric, or parseInt throws NumberFormatException. The TAC and
        // SPR orders are read through DbField instead.
        m_order = Integer.parseInt(order);

        String technologyType = dbResult.get(TECHNOLOGY_TYPE);
        // When the column is DB null the field is not assigned, so it keeps its previous value
        // (null on a fresh object).
        if (! (new DbField(technologyType)).isDbNull())
        {
            // A column value such as a type code becomes an id-only DbTechnologyType with addMode
            // false.
            m_technologyType = new DbTechnologyType(technologyType, false);
        }

        String frontEnd = dbResult.get(FRONT_END);
        // getIndication reads back the flag that fillObjectProperties writes with toIndication.
        m_frontEnd = (new DbField(frontEnd)).getIndication();

        // Both columns must hold a value. getInteger returns an Integer, and unboxing a null into
        // the int field throws NullPointerException; toInt instead maps null to 0.
        m_tacOrder = (new DbField(dbResult.get(TAC_ORDER))).getInteger();
        m_sprOrder = (new DbField(dbResult.get(SPR_ORDER))).getInteger();
        
        m_applicationCode = dbResult.get(APPLICATION_CODE);
        // A missing application code becomes an empty string, so after a load this getter returns
        // null only if a caller set null.
        if (m_applicationCode == null)
        {
            m_applicationCode = "";
        }
        
        String deleted = dbResult.get(DELETED);
        m_deleted = (new DbField(deleted)).getIndication();

        // The proxy, translated id and location columns are absent from older data: no proxy
        // (the environment's is written) and 0.
        String proxy = dbResult.get(PROXY);
        // A present proxy id must be numeric, or parseInt throws NumberFormatException.
        m_proxy = isNull(proxy) ? null : new DbProxy(Integer.parseInt(proxy), false);
        m_translatedId = toInt(dbResult.get(TRANSLATED_ID));
        m_locationX = toInt(dbResult.get(LOCATION_X));
        m_locationY = toInt(dbResult.get(LOCATION_Y));
        String original = dbResult.get(ORIGINAL_APPTIER_APPLICATION);
        // The same rule holds here: DB null gives no original tier, and any other value must parse
        // as an int.
        m_originalApptierApplication = isNull(original) ? null : new DbApplicationApptier(Integer.parseInt(original), false);

        return true;
    }

    /**
     * Turns a nullable column into an int: "7" gives 7, while a value for which getInteger yields
     * null gives 0.
     */
    private int toInt(String value)
    {
        Integer integer = new DbField(value).getInteger();
        return (integer == null) ? 0 : integer.intValue();
    }

    public void setName(String name) throws PssInternalException
    {
        load();
        m_name = name;
    }
    
    public String getName() throws PssInternalException
    {
        load();
        return m_name;
    }

    public void setEnvironment(DbEnvironment environment) throws PssInternalException
    {
        load();
        m_environment = environment;
    }

    public DbEnvironment getEnvironment() throws PssInternalException
    {
        load();
        return m_environment;
    }

    public void setTechnology(DbTechnology technology) throws PssInternalException
    {
        load();
        m_technology = technology;
    }

    public DbTechnology getTechnology() throws PssInternalException
    {
        load();
        return m_technology;
    }
    
    public void setOrder(int order) throws PssInternalException
    {
        load();
        m_order = order;
    }
    
    public int getOrder() throws PssInternalException
    {
        load();
        return m_order;
    }
    
    public void setTacOrder(int order) throws PssInternalException
    {
        load();
        m_tacOrder = order;
    }
    
    public int getTacOrder() throws PssInternalException
    {
        load();
        return m_tacOrder;
    }

    public void setSprOrder(int order) throws PssInternalException
    {
        load();
        m_sprOrder = order;
    }
    
    public int getSprOrder() throws PssInternalException
    {
        load();
        return m_sprOrder;
    }
    
    public void setTechnologyType(DbTechnologyType technologyType) throws PssInternalException
    {
        load();
        m_technologyType = technologyType;
    }
    
    public DbTechnologyType getTechnologyType() throws PssInternalException
    {
        load();
        return m_technologyType;
    }
    
    public void setFrontEnd(boolean frontEnd) throws PssInternalException
    {
        load();
        m_frontEnd = frontEnd;
    }
    
    public boolean getFrontEnd() throws PssInternalException
    {
        load();
        return m_frontEnd;
    }
    
    public void setApplicationCode(String code) throws PssInternalException
    {
        load();
        m_applicationCode = code;
    }
    
    public String getApplicationCode() throws PssInternalException
    {
        load();
        return m_applicationCode;
    }
    
    /**
     * The owner is taken from the environment, so the environment must be set.
     */
    public int getOwnerId() throws PssInternalException
    {
        load();
        return m_environment.getOwnerId();
    }
    
    public TechnologyCode getTechnologyCode() throws PssInternalException
    {
        load();
        // m_technology must be set, since it is dereferenced without a check.
        return m_technology.getTechnologyCode();
    }

    public void setProxy(DbProxy proxy) throws PssInternalException
    {
        load();
        m_proxy = proxy;
    }

    /**
     * Without a proxy of its own the tier is on its environment's proxy.
     */
    public DbProxy getProxy() throws PssInternalException
    {
        load();
        return (m_proxy == null) ? m_environment.getProxy() : m_proxy;
    }

    public void setTranslatedId(int translatedId) throws PssInternalException
    {
        load();
        m_translatedId = translatedId;
    }

    public int getTranslatedId() throws PssInternalException
    {
        load();
        return m_translatedId;
    }

    public void setLocationX(int x) throws PssInternalException
    {
        load();
        m_locationX = x;
    }

    public int getLocationX() throws PssInternalException
    {
        load();
        return m_locationX;
    }

    public void setLocationY(int y) throws PssInternalException
    {
        load();
        m_locationY = y;
    }

    public int getLocationY() throws PssInternalException
    {
        load();
        return m_locationY;
    }

    /**
     * The template tier of the application type this tier was created from; null for a tier the
     * user added.
     */
    public void setOriginalApptierApplication(DbApplicationApptier original) throws PssInternalException
    {
        load();
        m_originalApptierApplication = original;
    }

    public DbApplicationApptier getOriginalApptierApplication() throws PssInternalException
    {
        load();
        return m_originalApptierApplication;
    }

    public boolean getIsDeleted() throws PssInternalException
    {
        load();
        return m_deleted;
    }
    
    /**
     * Runs a query on every call and does not cache the result. It does not call load() first.
     */
    public DbInstanceAppTiers getInstanceAppTiers() throws PssInternalException
    {
        return DbInstanceAppTiers.loadByAppTier(this);
    }


    /**
     * Returns the first matching id, or null when there is none. A RetrieverException from the
     * query is rethrown as a DatabaseException.
     */
    private static Integer findIdByEnvironmentAndName(DbEnvironment environment, String name) throws PssInternalException
    {
        try
        {
            Parameters queryParameters = new Parameters();
            queryParameters.setParameter(ENVIRONMENT_ID, environment.getId());
            queryParameters.setParameter(NAME, name);
            I3DbQuery query = new I3DbQuery("GetAppTierIdByEnvironmentAndName", QUERIES_FILE, queryParameters);
            // Only the first row is used; any further tiers with the same name in the environment
            // are ignored.
            if (query.skipToNextRow() == false)
            {
                return null;
            }
            String id = query.getCurrentRowColumnValue(ID);
            // Throws NumberFormatException if the id column is not numeric.
            return new Integer(id);
        }
        catch (RetrieverException e)
        {
            throw new DatabaseException(e, "error loading environment by name (" + name + ")");
        }
    }

    /**
     * Returns an id-only object with addMode false, or null when there is no match. When mandatory
     * is set, a miss throws DatabaseException instead.
     */
    public static DbAppTier loadByEnvironmentAndName(DbEnvironment environment, String name, boolean mandatory) throws PssInternalException
    {
        Integer id = findIdByEnvironmentAndName(environment, name);
        if (id == null)
        {
            if (mandatory)
            {
                // The message calls environment.getName(), so building it can itself load the
                // environment.
                throw new DatabaseException(null, "apptier (environment " + environment.getName() + ", name " + name + ") not found in INFRA DB");
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new DbAppTier(id.intValue(), false);
        }
    }

    public static DbAppTier loadByEnvironmentAndTechnology(DbEnvironment environment, TechnologyCode technologyCode, boolean mandatory) throws PssInternalException
    {
        // The list comes back sorted, so when several tiers share the environment and technology,
        // the sort order decides which one getFirst returns.
        DbAppTiers tiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(environment, technologyCode);
        if (tiers.isEmpty())
        {
            if (mandatory)
            {
                throw new DatabaseException(null, "apptier (environment " + environment.getName() + ", technology " + technologyCode + ") not found in INFRA DB");
            }
            return null;
        }
        return tiers.getFirst();
    }

    public static DbAppTier loadByEnvironmentTechnologyAndName(DbEnvironment environment, TechnologyCode technologyCode, String name, boolean mandatory) throws PssInternalException
    {
        // The first tier in sorted order whose name equals the argument wins, and the match is
        // case-sensitive. Each getName call loads that tier, and a tier whose name is null would
        // throw NullPointerException here.
        for (DbAppTier tier : DbAppTiers.loadByEnvironmentAndTechnologySorted(environment, technologyCode))
        {
            if (tier.getName().equals(name))
            {
                return tier;
            }
        }
        if (mandatory)
        {
            throw new DatabaseException(null, "apptier (environment " + environment.getName() + ", technology " + technologyCode + ", name " + name + ") not found in INFRA DB");
        }
        return null;
    }

    public static DbAppTier loadById(int id, boolean mandatory) throws PssInternalException
    {
        // Unlike the name-based finders, this hands the mandatory flag to the base class's
        // loadObjectFromDb, which decides what happens on a miss.
        DbAppTier dbAppTier = new DbAppTier(id, false);
        return (DbAppTier)dbAppTier.loadObjectFromDb(mandatory);
    }

    public static void cleanDeleted() throws PssInternalException
    {
        // Delegates to the shared cleanup with this class's queries file.
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }
}
