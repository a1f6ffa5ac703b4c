/*
 * Stores and reads one action item row, which ties an installation and an optional instance to a
 * completion flag, an origin, a message resource with parameters, an optional error message, setup
 * parameters and an update time. Through the DatabaseObjectKeyInteger hooks, loadObject turns a
 * query result map into fields and fillObjectProperties turns the fields back into named query
 * parameters. Every getter and setter calls the inherited load() before it touches a field. Setup
 * parameters stay as raw XML text until first asked for, then are parsed once. Static finders run
 * named queries to get an id and wrap it in a new item.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.HashMap;

import org.jdom.output.Format;

public class DbActionItem extends DatabaseObjectKeyInteger
{
    /**
     * Query definition file used by the base class through getQueriesFile, by findIdGeneral and by
     * cleanDeleted.
     */
    private static final String QUERIES_FILE = "in_db_action_item.xml";

    /**
     * Column names that serve both as keys into loaded result maps and as parameter names in
     * fillObjectProperties and the finder queries.
     */
    public static final String ID = "AI_ID";
    public static final String INSTALLATION = "AI_INSTALLATION";
    private static final String INSTANCE = "AI_INSTANCE";
    private static final String COMPLETED = "AI_COMPLETED";
    private static final String ORIGIN = "AI_ORIGIN";
    private static final String RESOURCE_ID = "AI_RESOURCE";
    public static final String PARAMETERS = "AI_PARAMETERS";
    private static final String ERROR_RESOURCE_ID = "AI_ERROR_RESOURCE";
    public static final String ERROR_PARAMETERS = "AI_ERROR_PARAMETERS";
    public static final String SETUP_PARAMETERS = "AI_SETUP_PARAMETERS";
    public static final String UPDATE_TIME = "AI_UPDATE_TIME";

    private DbInstallation m_installation;
    /**
     * Null when the item has no instance; fillObjectProperties and findIdGeneral then bind a
     * DB-null instance value.
     */
    private DbInstance m_instance;
    private boolean m_completed;
    private String m_origin;
    private UiMessage m_resource;
    /**
     * Null when no error was recorded; both error columns are then written as DB null.
     */
    private UiMessage m_error;
    private long m_updateTime;

    /**
     * Parsed setup parameters, filled on first access from m_setupParametersString or directly by
     * setSetupParameters; once set, the string is no longer read.
     */
    private SetupParameters m_setupParametersDelayLoaded = null;
    /**
     * Raw setup parameter XML as read by loadObject, cleared to null as soon as it has been
     * parsed.
     */
    private String m_setupParametersString;


    /**
     * Builds an item from a joined row whose columns carry a prefix: installation columns sit
     * under prefix + "INSTALLATION_" and instance columns under prefix + "INSTANCE_". With prefix
     * "A_", the instance is left null when "A_INSTANCE_INSTANCE_TECHNOLOGY_CODE" is DB null.
     */
    public DbActionItem(HashMap<String, String> row, String prefix) throws PssInternalException
    {
        super(row, prefix);
        
        m_installation = new DbInstallation(row, prefix + "INSTALLATION_");
        if ((new DbField(row.get(prefix + "INSTANCE_INSTANCE_TECHNOLOGY_CODE"))).isDbNull())
        {
            m_instance = null;
        }
        else
        {
            m_instance = new DbInstance(row, prefix + "INSTANCE_");
        }
    }


    public DbActionItem() throws PssInternalException
    {
    }

    /**
     * Keys the item by id; every finder in this class passes false for addMode.
     */
    public DbActionItem(int id, boolean addMode)
    {
        super(id, addMode);
    }

    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    protected String getIdField()
    {
        return ID;
    }

    /**
     * Writes every column as a query parameter. When isForDb is true, single quotes in the
     * serialized XML values are doubled by getParameters. Setup parameters go through
     * getSetupParametersDelayLoad, so an item whose setup XML was never read still writes the
     * parsed form.
     */
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
    {
        properties.setParameter(INSTALLATION, m_installation.getId());
        // wrapNullableNonQuated lets an item without an instance be stored with a DB-null instance column.
        properties.setParameter(INSTANCE, DbField.wrapNullableNonQuated(m_instance));
        properties.setParameter(COMPLETED, DbField.toIndication(m_completed));
        properties.setParameter(ORIGIN, m_origin);
        properties.setParameter(RESOURCE_ID, m_resource.getCode());
        // Resource parameters are stored as compact XML text in their own column, next to the
        // resource code.
        properties.setParameter(PARAMETERS, getParameters(m_resource.getParameters(), isForDb));
        // A missing error writes DB null to both error columns, so loadObject later sees a DB-null
        // error resource and leaves m_error null.
        if (m_error == null)
        {
            properties.setParameter(ERROR_RESOURCE_ID, DbField.wrapNullableNonQuated(null));
            properties.setParameter(ERROR_PARAMETERS, DbField.wrapNullable(null));
        }
        else
        {
            properties.setParameter(ERROR_RESOURCE_ID, m_error.getCode());
            properties.setParameter(ERROR_PARAMETERS, DbField.wrapNullable(getParameters(m_error.getParameters(), isForDb)));
        }
        properties.setParameter(SETUP_PARAMETERS, getParameters(getSetupParametersDelayLoad(), isForDb));
        properties.setParameter(UPDATE_TIME, PsDateFormat.formatGMT(m_updateTime));
    }

    /**
     * Parses the stored XML on the first call only and drops the text afterwards, so later calls
     * return the same SetupParameters object.
     */
    private SetupParameters getSetupParametersDelayLoad() throws PssInternalException
    {
        if (m_setupParametersDelayLoaded == null)
        {
            m_setupParametersDelayLoaded = new SetupParameters(XmlBuilder.loadString(m_setupParametersString).getRoot());
            m_setupParametersString = null;
        }
        return m_setupParametersDelayLoaded;
    }

    protected boolean isUpdatable()
    {
        return true;
    }

    /**
     * Fills the fields from an unprefixed result map. Installation and instance are rebuilt from
     * their ids alone, not from joined columns. Setup parameters are kept as text and parsed only
     * when first needed. Always returns true.
     */
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
    {
        m_updateTime = (new DbField(dbResult.get(UPDATE_TIME))).getTime();

        String installationId = dbResult.get(INSTALLATION);
        // Integer.parseInt throws NumberFormatException if the installation column is not a
        // decimal integer.
        m_installation = new DbInstallation(Integer.parseInt(installationId), false, true);

        String instanceId = dbResult.get(INSTANCE);
        // A DB-null instance column means the item belongs to the installation only.
        if ((new DbField(instanceId)).isDbNull())
        {
            m_instance = null;
        }
        else
        {
            m_instance = new DbInstance(Integer.parseInt(instanceId), false, true);
        }

        m_completed = (new DbField(dbResult.get(COMPLETED))).getIndication();
        m_origin = dbResult.get(ORIGIN);

        String resource = dbResult.get(RESOURCE_ID);
        String parameters = dbResult.get(PARAMETERS);
        // Resource parameters are rebuilt from the XML root that fillObjectProperties wrote
        // through getParameters.
        m_resource = new UiMessage(Integer.parseInt(resource), new Parameters(XmlBuilder.loadString(parameters).getRoot()));
        
        String errorResource = dbResult.get(ERROR_RESOURCE_ID);
        // Error parameters are read only when an error resource code is present.
        if ((new DbField(errorResource)).isDbNull())
        {
            m_error = null;
        }
        else
        {
            String errorParameters = dbResult.get(ERROR_PARAMETERS);
            m_error = new UiMessage(Integer.parseInt(errorResource), new Parameters(XmlBuilder.loadString(errorParameters).getRoot()));
        }
        
        // Left unparsed here; getSetupParametersDelayLoad parses it on first use.
        m_setupParametersString = dbResult.get(SETUP_PARAMETERS);
        
        return true;
    }


    /**
     * Each accessor from here on calls the inherited load() before it reads or assigns its field.
     */
    public void setInstallation(DbInstallation dbInstallation) throws PssInternalException
    {
        load();
        m_installation = dbInstallation;
    }

    public DbInstallation getInstallation() throws PssInternalException
    {
        load();
        return m_installation;
    }

    public void setInstance(DbInstance dbInstance) throws PssInternalException
    {
        load();
        m_instance = dbInstance;
    }

    public DbInstance getInstance() throws PssInternalException
    {
        load();
        return m_instance;
    }

    public void setCompleted(boolean completed) throws PssInternalException
    {
        load();
        m_completed = completed;
    }

    public boolean getCompleted() throws PssInternalException
    {
        load();
        return m_completed;
    }

    public void setOrigin(String origin) throws PssInternalException
    {
        load();
        m_origin = origin;
    }

    public String getOrigin() throws PssInternalException
    {
        load();
        return m_origin;
    }

    public void setResource(UiMessage resource) throws PssInternalException
    {
        load();
        m_resource = resource;
    }

    public UiMessage getResource() throws PssInternalException
    {
        load();
        return m_resource;
    }
    
    public long getUpdateTime() throws PssInternalException
    {
        load();
        return m_updateTime;
    }
    
    public void setErrorResource(UiMessage error) throws PssInternalException
    {
        load();
        m_error = error;
    }

    public UiMessage getErrorResource() throws PssInternalException
    {
        load();
        return m_error;
    }
    
    /**
     * Replaces the parsed object directly. Any unparsed string is left in place but is no longer
     * consulted, because the parsed field is now non-null.
     */
    public void setSetupParameters(SetupParameters parameters) throws PssInternalException
    {
        load();
        m_setupParametersDelayLoaded = parameters;
    }

    public SetupParameters getSetupParameters() throws PssInternalException
    {
        load();
        return getSetupParametersDelayLoad();
    }

    
    /**
     * Builds a non-add item for the id and lets the inherited loadObjectFromDb read it, with
     * mandatory passed through; the result is cast back to this type.
     */
    public static DbActionItem loadById(int id, boolean mandatory) throws PssInternalException
    {
        DbActionItem dbActionItem = new DbActionItem(id, false);
        return (DbActionItem)dbActionItem.loadObjectFromDb(mandatory);
    }
    
    /**
     * Installation and instance are always bound, the instance as DB null when absent. Resource,
     * completed and origin are bound only when non-null, so each named query chooses which of them
     * it uses. Resource parameters are serialized with isForDb true, as fillObjectProperties does
     * when it writes them.
     */
    private static Integer findIdGeneral(String queryName, DbInstallation dbInstallation, DbInstance dbInstance, UiMessage resource, String origin, Boolean completed) throws PssInternalException
    {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter(INSTALLATION, dbInstallation.getId());
        queryParameters.setParameter(INSTANCE, DbField.wrapNullableNonQuated(dbInstance));
        if (resource != null)
        {
            queryParameters.setParameter(RESOURCE_ID, resource.getCode());
            queryParameters.setParameter(PARAMETERS, getParameters(resource.getParameters(), true));
        }
        if (completed != null)
        {
            queryParameters.setParameter(COMPLETED, DbField.toIndication(completed.booleanValue()));
        }
        if (origin != null)
        {
            queryParameters.setParameter(ORIGIN, origin);
        }
        
        I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, queryParameters);
        // Only the first row is used; any further matching rows are ignored, and no row gives
        // null.
        if (query.skipToNextRow() == false)
        {
            return null;
        }
        else
        {
            String id = query.getCurrentRowColumnValue(ID);            
            return new Integer(id);
        }
    }

    /**
     * The boolean is boxed, so findIdGeneral always binds the completed flag for this query.
     */
    private static Integer findIdByInstallationInstanceResourceAndCompleted(DbInstallation dbInstallation, DbInstance dbInstance, UiMessage resource, boolean completed) throws PssInternalException
    {
        return findIdGeneral("GetActionByInstallationInstanceResourceAndCompleted", dbInstallation, dbInstance, resource, null, completed);
    }

    private static Integer findIdByInstallationInstanceResourceOriginAndCompleted(DbInstallation dbInstallation, DbInstance dbInstance, UiMessage resource, String origin, boolean completed) throws PssInternalException
    {
        return findIdGeneral("GetActionByInstallationInstanceResourceOriginAndCompleted", dbInstallation, dbInstance, resource, origin, completed);
    }

    private static Integer findIdByInstallationInstanceAndResource(DbInstallation dbInstallation, DbInstance dbInstance, UiMessage resource) throws PssInternalException
    {
        // Passes null for both origin and completed, so neither is bound for this query.
        return findIdGeneral("GetActionByInstallationInstanceAndResource", dbInstallation, dbInstance, resource, null, null);
    }

    private static Integer findIdByInstallationInstanceAndCompleted(DbInstallation dbInstallation, DbInstance dbInstance, boolean completed) throws PssInternalException
    {
        return findIdGeneral("GetActionByInstallationInstanceAndCompleted", dbInstallation, dbInstance, null, null, completed);
    }

    /**
     * Returns null when no item matches and mandatory is false, and throws DatabaseException
     * naming the search keys when mandatory is true. A match is returned as a new item built from
     * the id alone, without the loadObjectFromDb call that loadById makes.
     */
    public static DbActionItem loadByInstallationInstanceAndResource(DbInstallation dbInstallation, DbInstance dbInstance, UiMessage resource, boolean mandatory) throws PssInternalException
    {
        Integer id = findIdByInstallationInstanceAndResource(dbInstallation, dbInstance, resource);
        if (id == null)
        {
            if (mandatory)
            {
                String message = "action item (installation " + dbInstallation.getNiceDescription() + ", instance ";
                if (dbInstance == null)
                {
                    message += "null";
                }
                else
                {
                    message += dbInstance.getNiceDescription();
                }
                message += ", resource " + resource.getText() + ") not found in INFRA DB";
                throw new DatabaseException(null, message);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new DbActionItem(id.intValue(), false);
        }
    }
    
    /**
     * Same not-found handling as loadByInstallationInstanceAndResource, with the completed flag as
     * an extra key and in the error message.
     */
    public static DbActionItem loadByInstallationInstanceResourceAndCompleted(DbInstallation dbInstallation, DbInstance dbInstance, UiMessage resource, boolean completed, boolean mandatory) throws PssInternalException
    {
        Integer id = findIdByInstallationInstanceResourceAndCompleted(dbInstallation, dbInstance, resource, completed);
        if (id == null)
        {
            if (mandatory)
            {
                String message = "action item (installation " + dbInstallation.getNiceDescription() + ", instance ";
                if (dbInstance == null)
                {
                    message += "null";
                }
                else
                {
                    message += dbInstance.getNiceDescription();
                }
                message += ", resource " + resource.getText() + ") completed (" + completed + ") not found in INFRA DB";
                throw new DatabaseException(null, message);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new DbActionItem(id.intValue(), false);
        }
    }
    
    /**
     * Adds origin to the keys. A null origin is not bound by findIdGeneral, and it appears as
     * "null" in the error message.
     */
    public static DbActionItem loadByInstallationInstanceResourceOriginAndCompleted(DbInstallation dbInstallation, DbInstance dbInstance, UiMessage resource, String origin, boolean completed, boolean mandatory) throws PssInternalException
    {
        Integer id = findIdByInstallationInstanceResourceOriginAndCompleted(dbInstallation, dbInstance, resource, origin, completed);
        if (id == null)
        {
            if (mandatory)
            {
                String message = "action item (installation " + dbInstallation.getNiceDescription() + ", instance ";
                if (dbInstance == null)
                {
                    message += "null";
                }
                else
                {
                    message += dbInstance.getNiceDescription();
                }
                message += ", resource " + resource.getText() + ") completed (" + completed + ") origin (" + origin + ") not found in INFRA DB";
                throw new DatabaseException(null, message);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new DbActionItem(id.intValue(), false);
        }
    }

    /**
     * Serializes parameters as compact, single-line XML. For database use it doubles each single
     * quote, so a value it's becomes it''s inside the text.
     */
    private static String getParameters(Parameters parameters, boolean isForDb) throws PssInternalException
    {
        XmlPrinter printer = new XmlPrinter(parameters.toXml());
        printer.setFormat(Format.getCompactFormat());
        String result = printer.toString();
    
        if (isForDb)
        {
            result = (new EnhancedString(result)).replaceAll("'", "''");
        }
        return result;
    }

    /**
     * Searches by installation, instance and completed flag with no resource; a missing item is
     * handled as in the other load methods.
     */
    public static DbActionItem loadByInstallationInstanceAndCompleted(DbInstallation dbInstallation, DbInstance dbInstance, boolean completed, boolean mandatory) throws PssInternalException
    {
        Integer id = findIdByInstallationInstanceAndCompleted(dbInstallation, dbInstance, completed);
        if (id == null)
        {
            if (mandatory)
            {
                String message = "action item (installation " + dbInstallation.getNiceDescription() + ", instance ";
                if (dbInstance == null)
                {
                    message += "null";
                }
                else
                {
                    message += dbInstance.getNiceDescription();
                }
                message += ", completed " + completed + ") not found in INFRA DB";
                throw new DatabaseException(null, message);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new DbActionItem(id.intValue(), false);
        }
    }

    /**
     * Formats as "id (N), " followed by the installation description, then a space and the
     * instance description when an instance is present.
     */
    public String getNiceDescription() throws PssInternalException
    {
        String result = "id (" + getId() + "), " + m_installation.getNiceDescription();
        if (m_instance != null)
        {
            result += " " + m_instance.getNiceDescription(); 
        }
        return result;
    }

    /**
     * Delegates to the shared DatabaseObject cleanup, pointed at this class's query file.
     */
    public static void cleanDeleted() throws PssInternalException
    {
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }
}
