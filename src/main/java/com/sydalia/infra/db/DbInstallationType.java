/*
 * Maps one installation type row, keyed by its string code, to an object with a name, a
 * per-instance flag, an agent flag, an optional technology and a deleted flag. Objects built from
 * a code hold only the key and fill their fields through load(), which every accessor calls.
 * loadObject reads a row and resets the key to the row's id, and fillObjectProperties writes the
 * fields back as parameters. The technology column may hold a database null, and is read and
 * written that way.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbInstallationType extends DatabaseObjectKeyString
{
    private static final String QUERIES_FILE = "in_db_installation_type.xml";

    private static final String ID = "INSTALLATION_TYPE_ID";
    private static final String NAME = "INSTALLATION_TYPE_NAME";
    private static final String PER_INSTANCE = "INSTALLATION_TYPE_PER_INSTANCE";
    private static final String IS_AGENT = "INSTALLATION_TYPE_HAS_PROCESS";
    private static final String TECHNOLOGY = "INSTALLATION_TYPE_TECHNOLOGY_CODE";
    private static final String DELETED = "INSTALLATION_TYPE_DELETED";

    private String m_id;
    private String m_name;
    private boolean m_perInstance;
    private boolean m_isAgent;
    private DbTechnology m_technology;
    private boolean m_deleted;

    /**
     * Both code constructors set m_id to the same code as the base-class key, so
     * fillObjectProperties has an id before any row is read.
     */
    public DbInstallationType(InstallationCode code, boolean addMode)
    {
        super(code.getCode(), addMode);
        m_id = code.getCode();
    }

    public DbInstallationType(String code, boolean addMode)
    {
        super(code, addMode);
        m_id = code;
    }

    /**
     * Builds from a row already read, with no column prefix.
     */
    public DbInstallationType(HashMap<String, String> newRow) throws PssInternalException
    {
        super(newRow, "");
    }

    @Override
    protected boolean isUpdatable()
    {
        return true;
    }

    @Override
    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    @Override
    protected void fillObjectProperties(Parameters p, boolean forDb) throws PssInternalException
    {
        p.setParameter(ID, m_id);
        p.setParameter(NAME, m_name);
        p.setParameter(PER_INSTANCE, DbField.toIndication(m_perInstance));
        p.setParameter(IS_AGENT, DbField.toIndication(m_isAgent));
        // A null technology is written as a database null through wrapNullable, matching the
        // isDbNull check in loadObject.
        String technology = null;
        if (m_technology != null)
            technology = m_technology.getCode();
        p.setParameter(TECHNOLOGY, DbField.wrapNullable(technology));
        p.setParameter(DELETED, DbField.toIndication(m_deleted));
    }

    @Override
    protected boolean loadObject(HashMap<String, String> item, UpdateVersion fromVersion) throws PssInternalException
    {
        m_id = item.get(ID);
        // The key is reset from the row, so an object built from a row gets its key here.
        this.setKey(m_id);

        m_name = item.get(NAME);

        String perInstanceStr = item.get(PER_INSTANCE);
        m_perInstance = new DbField(perInstanceStr).getIndication();

        String isAgentStr = item.get(IS_AGENT);
        m_isAgent = new DbField(isAgentStr).getIndication();

        String technologyStr = item.get(TECHNOLOGY);

        // A database-null technology leaves m_technology null; otherwise the code is resolved
        // through RegisteredProducts and wrapped without add mode.
        if (new DbField(technologyStr).isDbNull())
            m_technology = null;
        else
        {
            TechnologyCode tCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyStr);
            m_technology = new DbTechnology(tCode, false);
        }

        String deletedStr = item.get(DELETED);
        m_deleted = new DbField(deletedStr).getIndication();

        return true;
    }

    public boolean getIsDeleted() throws PssInternalException
    {
        load();
        return m_deleted;
    }

    public InstallationCode getInstallationCode() throws PssInternalException
    {
        // Resolves the base-class code through RegisteredProducts and does not call load() here.
        return RegisteredProducts.getInstance().produceInstallationDynamic(getCode());
    }

    /**
     * Getter
     * 
     * @return
     */
    public String getName() throws PssInternalException
    {
        load();
        return m_name;
    }

    /**
     * Setter
     * 
     * @param name
     * @throws PssInternalException
     */
    public void setName(String name) throws PssInternalException
    {
        load();
        m_name = name;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public String getId() throws PssInternalException
    {
        load();
        return m_id;
    }

    /**
     * Setter
     * 
     * @param id
     * @throws PssInternalException
     */
    public void setId(String id) throws PssInternalException
    {
        load();
        m_id = id;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean getPerInstance() throws PssInternalException
    {
        load();
        return m_perInstance;
    }

    /**
     * Setter
     * 
     * @param perInstance
     * @throws PssInternalException
     */
    public void setPerInstance(boolean perInstance) throws PssInternalException
    {
        load();
        m_perInstance = perInstance;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean getIsAgent() throws PssInternalException
    {
        load();
        return m_isAgent;
    }

    /**
     * Setter
     * 
     * @param isAgent
     * @throws PssInternalException
     */
    public void setIsAgent(boolean isAgent) throws PssInternalException
    {
        load();
        m_isAgent = isAgent;
    }

    /**
     * Getter
     * 
     * @return
     * @throws PssInternalException
     */
    public DbTechnology getTechnology() throws PssInternalException
    {
        load();
        return m_technology;
    }

    /**
     * Setter
     * 
     * @param technology
     * @throws PssInternalException
     */
    public void setTechnology(DbTechnology technology) throws PssInternalException
    {
        load();
        m_technology = technology;
    }

    public static DbInstallationType loadByCode(InstallationCode instCode, boolean mandatory)
        throws PssInternalException
    {
        // Wraps the code in a key-only object and returns what loadObjectFromDb gives, cast to
        // this type; mandatory is passed through.
        DbInstallationType dbInstType = new DbInstallationType(instCode, false);
        return (DbInstallationType) dbInstType.loadObjectFromDb(mandatory);
    }

    /**
     * Perform clean up of all deleted installation types
     * 
     * @throws PssInternalException
     */
    public static void cleanDeleted() throws PssInternalException
    {
        // Delegates to the shared DatabaseObject cleanup with this class's queries file.
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }
}
