package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;

/**
 * DbCluster are the db cluster node in the DB
 * 
 * 
 */
public class DbCluster extends DatabaseObjectKeyInteger
{
	private static final String QUERIES_FILE = "in_db_cluster.xml";

	/**
	 * DbClusters reads this same column name when listing all clusters.
	 */
	public static final String ID = "ID";
	
	private static final String PROXY="CLUSTER_PROXY";
	private static final String NAME = "CLUSTER_NAME";
	private static final String PHYSICAL_NAME = "CLUSTER_PHYSICAL_NAME";
	private static final String PHYSICAL_ID = "CLUSTER_PHYSICAL_ID";
	private static final String TYPE = "CLUSTER_TYPE";

	private static final String TECHNOLOGY_CODE = "CLUSTER_TECHNOLOGY_CODE";

	private DbProxy m_proxy;
	private String m_name;
	private String m_physicalName;
	private String m_physicalId;
	private String m_type;
	private DbTechnology m_technology;

	public DbCluster() throws PssInternalException
	{
		super();

	}

	/**
	 * Create a DbCluster object. The object is not written to the DB.
	 * 
	 * @param id
	 * @param addMode
	 *            - if true and the object does not exists in the DB, the object will be
	 *            added to the DB on the first change.
	 */
	public DbCluster(int id, boolean addMode)
	{
		super(id, addMode);
	}

	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		// Proxy and technology are dereferenced here, so both must be set before the cluster is
		// written. The technology goes out as its code string.
		properties.setParameter(PROXY, m_proxy.getId());
		properties.setParameter(NAME, m_name);
		properties.setParameter(TECHNOLOGY_CODE, m_technology.getCode().toString());
		properties.setParameter(PHYSICAL_ID, m_physicalId);
		properties.setParameter(PHYSICAL_NAME, m_physicalName);
		properties.setParameter(TYPE, m_type);
	}

	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		m_name = dbResult.get(NAME);
		m_physicalId = dbResult.get(PHYSICAL_ID);
		m_physicalName = dbResult.get(PHYSICAL_NAME);
		m_type = dbResult.get(TYPE);

		String technology = dbResult.get(TECHNOLOGY_CODE);
		// The stored code string is mapped back through RegisteredProducts. The DbTechnology built
		// from it has addMode false.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technology);
		m_technology = new DbTechnology(technologyCode, false);
		
 		// Only data from version 9.0.0 on has a proxy column. parseInt throws if that column is
 		// null or not numeric.
 		if (isAtLeastVersion(fromVersion, "9.0.0"))
 		{
 			int proxyId = Integer.parseInt(dbResult.get(PROXY));
 			m_proxy = new DbProxy(proxyId, false);
 		}
 		else
 			// assume the one and only proxy
 			m_proxy = DbProxy.loadFirst();
 		
		return true;
	}

	/**
	 * @param dbProxy
	 *            the proxy to set
	 * @throws PssInternalException
	 */
	public void setProxy(DbProxy dbProxy) throws PssInternalException
	{
		// load() comes before the assignment, so the stored row is read first and the new value is
		// what the field keeps. Every getter and setter below follows the same order.
		load();
		m_proxy = dbProxy;
	}

	/**
	 * @return the proxy
	 * @throws PssInternalException
	 */
	public DbProxy getProxy() throws PssInternalException
	{
		load();
		return m_proxy;
	}

	/**
	 * @param name
	 *            the name to set
	 * @throws PssInternalException
	 */
	public void setName(String name) throws PssInternalException
	{
		load();
		m_name = name;
	}

	/**
	 * @return the name
	 * @throws PssInternalException
	 */
	public String getName() throws PssInternalException
	{
		load();
		return m_name;
	}

	/**
	 * @param physicalName
	 *            the physical name to set
	 * @throws PssInternalException
	 */
	public void setPhysicalName(String physicalName) throws PssInternalException
	{
		load();
		m_physicalName = physicalName;
	}

	/**
	 * @return the physical name
	 * @throws PssInternalException
	 */
	public String getPhysicalName() throws PssInternalException
	{
		load();
		return m_physicalName;
	}

	/**
	 * @param physicalId
	 *            the physical id to set
	 * @throws PssInternalException
	 */
	public void setPhysicalId(String physicalId) throws PssInternalException
	{
		load();
		m_physicalId = physicalId;
	}

	/**
	 * @return the physical id
	 * @throws PssInternalException
	 */
	public String getPhysicalId() throws PssInternalException
	{
		load();
		return m_physicalId;
	}

	/**
	 * @param type
	 *            the type to set
	 * @throws PssInternalException
	 */
	public void setType(String type) throws PssInternalException
	{
		load();
		m_type = type;
	}

	/**
	 * @return the type
	 * @throws PssInternalException
	 */
	public String getType() throws PssInternalException
	{
		load();
		return m_type;
	}

	/**
	 * @param technologyCode
	 *            the technologyCode to set
	 * @throws PssInternalException
	 */
	public void setTechnology(TechnologyCode technologyCode) throws PssInternalException
	{
		// The code is resolved to its DbTechnology row before the overload below loads this
		// cluster.
		setTechnology(DbTechnology.loadByCode(technologyCode, true));
	}

	public void setTechnology(DbTechnology technology) throws PssInternalException
	{
		load();
		m_technology = technology;
	}
	/**
	 * @return the technology
	 * @throws PssInternalException
	 */
	public DbTechnology getTechnology() throws PssInternalException
	{
		load();
		return m_technology;
	}
	
	public void setTechnologyCode(TechnologyCode technologyCode) throws PssInternalException
	{
		setTechnology(technologyCode);
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return getTechnology().getTechnologyCode();
	}

	/**
	 * One line naming the cluster for messages, e.g. "Oracle cluster RAC1".
	 */
	public UiMessage getDescription() throws PssInternalException
	{
		return new UiMessage(getTechnologyCode().getResourceTextSafe() + " cluster " + getName());
	}

	public DbInstances getInstances(boolean includeUnmonitored) throws PssInternalException
	{
		// Passes this cluster and the flag straight to DbInstances.loadByCluster; nothing is
		// cached here.
		return DbInstances.loadByCluster(this, includeUnmonitored);
	}

	public static DbCluster loadById(int id, boolean mandatory) throws PssInternalException
	{
		DbCluster dbCluster = new DbCluster(id, false);
		return (DbCluster) dbCluster.loadObjectFromDb(mandatory);
	}

	/**
	 * Only the first matching row is used, and the returned cluster carries just its id. With no
	 * row, mandatory true throws a DatabaseException naming the query and parameters; false
	 * returns null.
	 */
	private static DbCluster loadByQuery(String query,Parameters parameters, boolean mandatory) throws PssInternalException
	{
		I3DbQuery i3DbQuery = new I3DbQuery(query, QUERIES_FILE,parameters);		
		if (!i3DbQuery.skipToNextRow())
		{
			if (mandatory)
				throw new DatabaseException(null,
						"cluster not found in INFRA DB. query ("+query+"). Parameters:\n" + parameters);
			else
				return null;
		}
		int id = i3DbQuery.getCurrentRowColumnValueAsInteger(ID);
		return new DbCluster(id, false);
	}
	
	/**
	 * Matches on technology and name with no proxy filter, unlike loadByProxyTechnologyAndName,
	 * which also passes the proxy id.
	 */
	public static DbCluster loadByTechnologyAndNameGlobal(TechnologyCode technologyCode,String name,boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(TECHNOLOGY_CODE, technologyCode);
		queryParameters.setParameter(NAME, name);
		return loadByQuery("GetClusterIdByTechnologyAndName",queryParameters,mandatory);
	}
	
	public static DbCluster loadByTechnologyAndNameGlobal(DbTechnology dbTechnology, String name, boolean mandatory) throws PssInternalException
	{
		return loadByTechnologyAndNameGlobal(dbTechnology.getTechnologyCode(), name, mandatory);
	}
	
	public static DbCluster loadByProxyTechnologyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name,boolean mandatory) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(TECHNOLOGY_CODE, technologyCode);
		queryParameters.setParameter(NAME, name);
		// Same lookup as the global one, narrowed by the proxy id.
		queryParameters.setParameter(PROXY, dbProxy.getId());
		return loadByQuery("GetClusterIdByProxyTechnologyAndName",queryParameters,mandatory);
	}
	
	public static DbCluster loadByProxyTechnologyAndName(DbProxy dbProxy, DbTechnology dbTechnology, String name, boolean mandatory) throws PssInternalException
	{
		return loadByProxyTechnologyAndName(dbProxy, dbTechnology.getTechnologyCode(), name, mandatory);
	}
	
	/**
	 * Remove the DbCluster from db if it was marked to deletion.
	 * 
	 * @throws PssInternalException
	 */
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
	

}
