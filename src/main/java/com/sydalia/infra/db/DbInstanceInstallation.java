package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * Links one instance to one installation. The string key is "<instanceId>-<installationId>".
 */
public class DbInstanceInstallation extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_instance_installation.xml";
	
	public static final String INSTANCE = "CONNECTION_INSTANCE";
	public static final String INSTALLATION = "CONNECTION_INSTALLATION";
	
	private DbInstance			m_instance;
	private DbInstallation		m_installation;

	/**
	 * constructor to create class from key that will be used to load object from DB
	 * @param key - key that wil be used to load data from DB
	 */
	public DbInstanceInstallation(String key, boolean addMode)
	{
		super(key, addMode);
	}
	
	// the key is composed of the instance id and the installation id
	public DbInstanceInstallation(DbInstance dbInstance, DbInstallation dbInstallation, boolean addMode)
	{
		// For example, instance 12 with installation 7 gives the key "12-7".
		super(dbInstance.getId() + "-" + dbInstallation.getId(), addMode);
		m_instance = dbInstance;
		m_installation = dbInstallation;
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		// The complex id is exactly the two ids, so the add/update parameter fill is reused.
		fillObjectProperties(queryParameters, true);
	}
	
 	/**method to fill all class properties in Queryparameters to be used in DB quert.*/
	 @Override
	protected void fillObjectProperties(Parameters queryParameters, boolean inDb) throws PssInternalException  //fille query params for add/update operations
	{
		// Both references must already be set. Only the pair constructor and loadObject assign
		// them.
		queryParameters.setParameter(INSTANCE, m_instance.getId());
		queryParameters.setParameter(INSTALLATION, m_installation.getId());
	}
	
	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}
	
	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> queryResult, UpdateVersion dbVersion) throws PssInternalException
	{
		// Ids arrive as strings. A missing or non-numeric column makes parseInt throw
		// NumberFormatException.
		String installationId = queryResult.get(INSTALLATION);
		m_installation = new DbInstallation(Integer.parseInt(installationId), false);
		String instanceId = queryResult.get(INSTANCE);
		m_instance = new DbInstance(Integer.parseInt(instanceId), false);
		return true;
	}

	public DbInstallation getInstallation() throws PssInternalException
	{
		// load() runs before each read, so an object built from a key alone has its references
		// filled.
		load();
		return m_installation;
	}
	
	public DbInstance getInstance() throws PssInternalException
	{
		load();
		return m_instance;
	
	}

	public static DbInstanceInstallation load(DbInstance dbInstance, DbInstallation dbInstallation, boolean mandatory) throws PssInternalException 
	{
		DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(dbInstance, dbInstallation, false);
		// The mandatory flag is passed through to loadObjectFromDb.
		return (DbInstanceInstallation) dbInstanceInstallation.loadObjectFromDb(mandatory); 
	}

	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
