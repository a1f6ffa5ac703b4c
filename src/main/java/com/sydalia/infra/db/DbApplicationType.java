/*
 * Maps one row of the application-type table to an object keyed by an integer id, with a name, a
 * type string and a custom flag, on top of the inherited load-and-save machinery of
 * DatabaseObjectKeyInteger. The base class is configured through getIdField, getQueriesFile and
 * isUpdatable, and it exchanges column values through fillObjectProperties (object to parameters)
 * and loadObject (row to object). Static finders build instances that hold only the id, and the
 * accessors call load() before touching a field. Related environments, apptiers and connections
 * are fetched on demand by passing this object to their loaders.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbApplicationType extends DatabaseObjectKeyInteger
{
    /**
     * Named queries for this table (GetApplicationTypeByName and those run by the base class and
     * cleanDeleted) are looked up in this file.
     */
    private final static String QUERIES_FILE = "in_db_application_type.xml";
    //Class properties 
    public final static String ID = "AT_ID";
    /**
     * The column names serve both as keys of the parameter set written by fillObjectProperties and
     * as keys read from the row in loadObject, so each name must match the query columns in both
     * directions.
     */
    private final static String NAME = "AT_NAME";
    private final static String TYPE = "AT_TYPE";
    private final static String CUSTOM = "AT_CUSTOM";
    //Class properties values
    private String m_name;
    private String m_type;
    private boolean m_custom;
    //------------------------------------------------------------------------------

    public DbApplicationType(HashMap<String, String> row, String prefix) throws PssInternalException
    {
        super(row,prefix);
    }

    public DbApplicationType() throws PssInternalException
    {
        super();
    }

    /**
     * addMode is passed through unchanged; the finders below always pass false, for rows that
     * already exist.
     */
    public DbApplicationType(int id, boolean addMode)
    {
        super(id, addMode);
    }

    //------------------------------------------------------------------------------
    @Override
	protected String getIdField() 
    {
        return ID;
    }
    
    //------------------------------------------------------------------------------
    @Override
	protected String getQueriesFile() 
    {
        return QUERIES_FILE;
    }
    //------------------------------------------------------------------------------
    @Override
	protected boolean isUpdatable() 
    {
        return true;
    }
    //------------------------------------------------------------------------------

    @Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
    {
        // Mirror of loadObject: the same three columns are written here and read there, and the
        // boolean goes through DbField.toIndication so that DbField.getIndication can turn it back
        // into the same value.
        properties.setParameter(NAME, m_name);
        properties.setParameter(TYPE, m_type);
        properties.setParameter(CUSTOM, DbField.toIndication(m_custom));
        return;
    }

    //------------------------------------------------------------------------------
    @Override
	protected boolean loadObject(HashMap<String, String> dbResult,
        UpdateVersion fromVersion) throws PssInternalException
    {
        m_name = dbResult.get(NAME);
        m_type = dbResult.get(TYPE);
        String custom = dbResult.get(CUSTOM);
        m_custom=new DbField(custom).getIndication();
        // Always reports success; a missing column shows up as a null name or type rather than a
        // failed load.
        return true;
    }

    public void setName(String name) throws PssInternalException 
    {
        // Loads before assigning, which is the same pattern every accessor below follows.
        load();
        m_name = name;
        return;
    }

    public String getName() throws PssInternalException 
    {
        load();
        return m_name;
    }

    public void setType(String type) throws PssInternalException 
    {
        load();
        m_type = type;
        return;
    }

    public String getType() throws PssInternalException 
    {
        load();
        return m_type;
    }

    public void setCustom(boolean custom) throws PssInternalException 
    {
        load();
        m_custom = custom;
        return;
    }

    public boolean getCustom() throws PssInternalException 
    {
        load();
        return m_custom;
    }

    //------------------------------------------------------------------------------
    public DbEnvironments getEnvironments() throws PssInternalException
    {
        // Each call runs a fresh query for this type; nothing is cached on this object.
        return DbEnvironments.loadByType(this);
    }

    //------------------------------------------------------------------------------
    public DbApplicationApptiers getApplicationApptiers() throws PssInternalException
    {
        return DbApplicationApptiers.loadByTypeSorted(this);
    }
    
    //------------------------------------------------------------------------------
    public DbApplicationConnections getApplicationConnections() throws PssInternalException
    {
        return DbApplicationConnections.loadByType(this);
    }
    
    //------------------------------------------------------------------------------
    public static DbApplicationType loadById(int id, boolean mandatory)
        throws PssInternalException
    {
        // Builds an id-only instance with addMode false and lets the base class read its row; the
        // cast relies on loadObjectFromDb returning this class for this instance.
        DbApplicationType dbApplicationType=new DbApplicationType(id,false);
        return (DbApplicationType) dbApplicationType.loadObjectFromDb(mandatory);
    }

    //------------------------------------------------------------------------------
    private static DbApplicationType loadByQuery(final String queryName,
                                                 Parameters queryParameters,
                                                 boolean mandatory)
        throws PssInternalException
    {
        I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, queryParameters);
        // Only the first result row is used; further matches are ignored.
        if (!query.skipToNextRow())
        {
            if(mandatory)
            {
                // With mandatory true, a missing row is an error and the message carries the
                // search parameters; with mandatory false, the caller gets null, for example
                // loadByName("x", false) when no name matches.
                throw new DatabaseException(null, "application type not found " + queryParameters.toString());
            }
            
            return null;
        }
        Integer id = query.getCurrentRowColumnValueAsInteger(ID);
        // The returned object holds only the id; its other fields are filled by the inherited
        // load() on first access.
        return new DbApplicationType(id, false);
    }

    //------------------------------------------------------------------------------
    public static DbApplicationType loadByName(final String name, boolean mandatory)
        throws PssInternalException
    {
        Parameters queryParameters=new Parameters();
        queryParameters.setParameter(NAME,name);
        return loadByQuery("GetApplicationTypeByName",queryParameters,mandatory);
    }
    //---------------------------------------------------------------------------
    public static void cleanDeleted() throws PssInternalException 
    {
        cleanDeleted(QUERIES_FILE);
    }
}
