/*
 * Keeps a pool of proxy-side instance ids for one cluster, stored as an XML file named from the
 * technology code and cluster name. Ids are split into ones keyed by an instance's real name and
 * ones with no name. Callers fill the pool with addInstance and write it with save. The static
 * updateParameters reads the file back and copies a matching id into the "recovered-instance-id"
 * parameter. The static removeId later takes that same id out of the file and rewrites it, and
 * delete drops the whole file.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

public class ClusterRecoveredIdsPool
	{
	private static final String	INSTANCE						="instance";

	private String m_clusterName;
	private TechnologyCode  m_technologyCode;
	private DbProxy m_proxy;
	
	/**
	 * Ids keyed by the real instance name, with the cluster prefix stripped; a repeated name keeps
	 * only the last id put.
	 */
	private HashMap<String,Integer> m_idsNamed=new HashMap<>();
	/**
	 * Ids without a name, in insertion order; getId offers the head of this list when no named id
	 * matches, without removing it.
	 */
	private LinkedList<Integer> m_idsNotNamed=new LinkedList<>();
	
	
	public ClusterRecoveredIdsPool(String clusterName,TechnologyCode technologyCode,DbProxy dbProxy)
		{
		m_clusterName=clusterName;
		m_technologyCode=technologyCode;
		m_proxy=dbProxy;
		}
	
	public ClusterRecoveredIdsPool(DbCluster dbCluster,DbProxy dbProxy) throws PssInternalException 
		{
		this(dbCluster.getName(),dbCluster.getTechnology().getTechnologyCode(),dbProxy);
		}
	
	public void delete() throws PssInternalException 
		{
		// The boolean result of File.delete is ignored, so a missing file is not an error.
		new File(getFilePath()).delete();
		}
	
	private String getFilePath() throws PssInternalException
		{
		// The path is relative to the process working directory and built from the technology
		// code's string form and the cluster name, so each technology and cluster pair has its own
		// file.
		return "./products/i3fp/cluster/"+m_technologyCode+"_"+m_clusterName+"_ids.xml";
		}
	
	public void save() throws PssInternalException
		{
		new XmlPrinter(toXml()).print(getFilePath());
		}
	
	private Element toXml() throws PssInternalException 
		{
		Element root=new Element("root");
		// Unnamed ids are written with only an id attribute; loadFromFile uses the missing name
		// attribute to put them back in the unnamed list.
		for (Integer id : m_idsNotNamed)
			{
			Element instance=new Element(INSTANCE);
			instance.setAttribute("id",id.toString());
			root.addContent(instance);
			}
		// Named entries follow in HashMap key order, which is unspecified, so their order in the
		// file may change between saves.
		for (String name : m_idsNamed.keySet())
			{
			Integer id=m_idsNamed.get(name);
			Element instance=new Element(INSTANCE);
			instance.setAttribute("id",id.toString());
			instance.setAttribute("name",name);
			root.addContent(instance);
			}
		return root;
		}
	
	private void loadFromFile() throws PssInternalException 
		{
		XmlBuilder builder=new XmlBuilder(getFilePath());
		Element root=builder.getRoot();
		for (Element instance : XMLUtility.getChildren(root,INSTANCE))
			{
			String idString=instance.getAttributeValue("id");
			String name=instance.getAttributeValue("name");
			// A missing or non-numeric id attribute makes parseInt throw and aborts the load,
			// leaving the entries already read in the pool.
			int id=Integer.parseInt(idString);
			if (name==null)
				{
				m_idsNotNamed.add(id);
				}
			else
				{
				m_idsNamed.put(name,id);
				}
			}
		}
	
	public void addInstance(DbInstance dbInstance,String instanceRealName) throws PssInternalException 
		{
		m_idsNamed.put(instanceRealName,getProxyId(dbInstance));
		}

	private int getProxyId(DbInstance dbInstance) throws PssInternalException 
		{
		// Translates the instance's database id into the id known on the proxy by loading its
		// DbProxyTranslatedId record for the DbInstance class name.
		DbProxyTranslatedId ids=DbProxyTranslatedId.load(m_proxy,dbInstance.getId(),DbInstance.class.getSimpleName(),true);
		return ids.getIdProxy();
		}
	
	public void addInstance(DbInstance dbInstance) throws PssInternalException 
		{
		m_idsNotNamed.add(getProxyId(dbInstance));
		}
		
	/**
	 * Returns null when the pool file does not exist, which both static entry points treat as
	 * nothing to do; the proxy is the one whose id is in "detected-proxy-id".
	 */
	private static ClusterRecoveredIdsPool getPool(SetupParameters parameters,DbCluster cluster) throws PssInternalException
		{
		DbProxy dbProxy=DbProxy.loadById(parameters.getParameterValueAsInteger("detected-proxy-id",true),true);
		ClusterRecoveredIdsPool pool=new ClusterRecoveredIdsPool(cluster,dbProxy);
		if (new File(pool.getFilePath()).exists()==false)
			{
			return null;
			}
		pool.loadFromFile();
		return pool;
		}
		
	public static void updateParameters(SetupParameters parameters,DbCluster cluster,String instanceName)
		throws PssInternalException
		{
		ClusterRecoveredIdsPool pool=getPool(parameters,cluster);
		if (pool==null)
			{
			return;
			}
		// The id is only copied into the parameters here; it stays in the file until removeId
		// takes it out.
		Integer id=pool.getId(instanceName);
		if (id==null)
			{
			return;
			}
		parameters.setParameter("recovered-instance-id",id.intValue());
		}
	
	private String getRealNameFromInstanceName(String instanceName)
		{
		if (instanceName==null)
			{
			return null;
			}
		// Strips the cluster name and one separator character; example: cluster C1 and instance
		// C1_node2 give node2.
		instanceName=instanceName.substring(m_clusterName.length()+1);
		return instanceName;
		}
	
	/**
	 * may return null in case that the id wasnt found
	 */
	private Integer getId(String instanceName) throws PssInternalException
		{
		instanceName=getRealNameFromInstanceName(instanceName);
		Integer id=m_idsNamed.get(instanceName);
		if (id!=null)
			{
			return id;
			}
		// Without a named match the first unnamed id is offered, so several lookups before a
		// removeId all receive that same id.
		if (m_idsNotNamed.size()>0)
			{
			return m_idsNotNamed.getFirst();
			}
		return null;
		}
	
	public static void removeId(SetupParameters parameters,DbCluster cluster,String instanceName)
		throws PssInternalException 
		{
		ClusterRecoveredIdsPool pool=getPool(parameters,cluster);
		if (pool==null)
			{
			return;
			}
		// The id to remove is the one updateParameters stored earlier; with none stored, nothing
		// was recovered for this instance.
		Integer id=parameters.getParameterValueAsInteger("recovered-instance-id",false);
		if (id==null)
			{
			return;
			}
		pool.removeId(instanceName,id);
		}
	
	private void removeId(String instanceName,Integer id) throws PssInternalException
		{
		instanceName=getRealNameFromInstanceName(instanceName);
		// Unnamed ids are checked first; because id is an Integer, remove(Object) deletes one
		// occurrence of that value rather than an index.
		if (m_idsNotNamed.contains(id))
			{
			m_idsNotNamed.remove(id);
			}
		else
			{
			// Named entries are removed by the instance's real name, not by id, so the entry goes
			// even if its id differs from the parameter.
			if (m_idsNamed.containsKey(instanceName)==false)
				{
				throw new InfraException(null,"cannot find id "+id+" in "+getFilePath());
				}
			m_idsNamed.remove(instanceName);
			}
		// Each successful removal rewrites the whole file at once.
		save();
		}
	
	public void loadExisting() throws PssInternalException 
		{
		// Unlike getPool, a missing file leaves the pool as it is instead of signalling absence,
		// and an existing file adds to what is already held.
		if (new File(getFilePath()).exists()==false)
			{
			return;
			}
		loadFromFile();
		}
	}
