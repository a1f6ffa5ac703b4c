/*
 * Wraps one database instance record as a listing row of named parameters: its id, name, server
 * name, and whether the owning cluster, if any, holds it among its instances. The selection flag
 * is recomputed each time parameters are built, so it follows the cluster's current instance list.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.shared.exception.PssInternalException;

/** Describes a cluster instance. */
public class Instance
	implements InterfaceObjectWithParameters
{
	private DbInstance m_instance;
	private Cluster m_cluster;
		
	public static final String INSTANCE_ID = "instance-id";
	

	/**
	 * Constructor.
	 * 
	 * @param dbInstance
	 * @param cluster
	 */
	public Instance(DbInstance dbInstance, Cluster cluster)
	{
		m_instance = dbInstance;
		m_cluster = cluster;
	}

	/**
	 * {@inheritDoc}
	 */
	public Parameters getParameters(Object configuration)
		throws PssInternalException
	{
		Parameters parameters;
		
		parameters = new Parameters();
		parameters.setParameter(INSTANCE_ID, m_instance.getId());
		parameters.setParameter("name", m_instance.getName());
		parameters.setParameter("server", m_instance.getServer().getName());
		parameters.setParameter("is-selected", isSelected());
			
		return parameters;
	}
		
	private boolean isSelected()
		throws PssInternalException
	{
		// A null cluster leaves nothing to check membership against, so the instance is reported
		// as not selected.
		if (m_cluster == null)
		{
			return false;
		}
		if (!m_cluster.getInstances().contains(m_instance))
		{
			return false;
		}
		
		return true;
	}
}
