/*
 * Read-only view of one DbInstance for update classes: each getter forwards to the wrapped
 * instance, and getMinorInstances wraps each dependent instance in a new view of the same kind.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateInstance;

import java.util.LinkedList;
import java.util.List;

/**
 * An instance as an update class sees it; its minor instances are the ones that depend on it.
 */
public class UpdateInstance implements InterfaceUpdateInstance
{
	private DbInstance m_instance;

	public UpdateInstance(DbInstance instance)
	{
		m_instance = instance;
	}

	public int getInstanceIdOnMain() throws PssInternalException
	{
		return m_instance.getId();
	}

	public int getInstanceIdOnProxy() throws PssInternalException
	{
		// The proxy id is the instance's translated id, not the id it has on the main server.
		return m_instance.getTranslatedId();
	}

	public String getInstanceName() throws PssInternalException
	{
		return m_instance.getName();
	}

	public String getInstanceServerName() throws PssInternalException
	{
		return m_instance.getServer().getName();
	}

	public String getInstanceTechnology() throws PssInternalException
	{
		// Returns the technology's code string, not the technology object.
		return m_instance.getTechnology().getTechnologyCode().getCode();
	}

	public List<UpdateInstance> getMinorInstances() throws PssInternalException
	{
		List<UpdateInstance> minors = new LinkedList<UpdateInstance>();
		// Dependencies are loaded again on each call and each minor instance gets a fresh wrapper;
		// with no minors the list is empty.
		for (DbInstance minor : DbInstanceDependencies.loadByMajorInstance(m_instance).getMinorInstances())
			minors.add(new UpdateInstance(minor));
		return minors;
	}
}
