/*
 * Wraps a database proxy as a permission resource of kind "PROXY", keyed by its decimal id. It
 * sits above environments in the resource hierarchy: its direct descendants are the environments
 * loaded for the proxy, each resolved through ResourceTypeEnvironment. Instances come from a
 * database query by proxy, while technologies are whatever ResourceTypeTechnology.getResources
 * returns, unfiltered by proxy. Delegation holds for another proxy with the same id, for any
 * resource that lists this proxy among its proxies, or, when a hierarchical check is asked for,
 * when the other resource delegates this proxy.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class ResourceProxy extends Resource<DbProxy>
{
	public ResourceProxy(DbProxy proxy) throws PssInternalException
	{
		super("PROXY", proxy);
	}


	@Override
	public boolean delegates(Resource<?> otherResource, boolean checkHierarchicalResources, ResourceProxy containedProxy) throws PssInternalException
	{
		// check stand-alone resources delegation
		if (otherResource instanceof ResourceProxy)
			return getKeyValue().equals(otherResource.getKeyValue());

		// the other resource is delegated if it resides on this proxy
		Iterator<DbProxy> otherProxiesIt = otherResource.getResourceProxies().iterator();
		// One match is enough: a resource whose proxy list holds ids 3 and 7 is delegated by proxy
		// 7, and an empty list never matches here.
		while (otherProxiesIt.hasNext())
		{
			DbProxy otherProxy = otherProxiesIt.next();
			if (otherProxy.getId() == m_actualResource.getId())
				return true;
		}

		// The reverse check passes false, so the other resource decides without asking this proxy
		// back.
		if (!checkHierarchicalResources)
			return false;

		// check whether the other resource delegates this one
		if (otherResource.delegates(this, false, null))
			return true;

		return false;
	}	

	@Override
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		// Only the first position of the context is filled, with this proxy's key; the other four
		// positions are "?".
		return new PermissionResourceContext(getKeyValue(), "?", "?", "?", "?");
	}

	@Override
	public String getDescription() throws PssInternalException
	{
		return "'" + m_actualResource.getFullName() + "' proxy";
}

	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		LinkedList<Resource<?>> retVal = new LinkedList<Resource<?>>();
		
		// extract environments by proxy
		Iterator<? extends DbEnvironment> dbEnvsIt = DbEnvironments.loadByProxy(m_actualResource).getList().iterator();		
		while (dbEnvsIt.hasNext())
		{
			// Each environment is looked up by id through ResourceTypeEnvironment, so the
			// descendants are Resource objects rather than raw environment rows.
			Resource<?> envResource = ResourceTypeEnvironment.getInstance().getResourceById(dbEnvsIt.next().getId());
			retVal.add(envResource);
		}
		
		return retVal;
	}

	@Override
	public String getKeyValue()
	{
		return Integer.toString(m_actualResource.getId());
	}

	@Override
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return DbInstances.loadByProxy(m_actualResource, true);
	}

	@Override
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		LinkedList<TechnologyCode> retVal = new LinkedList<TechnologyCode>();
		
		// add all installed technologies
		Iterator<Resource<?>> techIt = ResourceTypeTechnology.getInstance().getResources().iterator();
		while (techIt.hasNext())
		{
			// The cast assumes every resource of ResourceTypeTechnology wraps a TechnologyCode;
			// any other value would throw ClassCastException.
			TechnologyCode tech = (TechnologyCode)techIt.next().getActualResource();
			retVal.add(tech);
		}
		
		return retVal;
	}

	@Override
	public boolean isDeleted() throws PssInternalException
	{
		// A proxy resource always reports itself as not deleted.
		return false;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element retVal = new Element("proxy");
		Element proxyId = new Element("proxy-id").setText(Integer.toString(m_actualResource.getId()));
		Element proxyFullName = new Element("proxy-full-name").setText(m_actualResource.getFullName());
		retVal.addContent(proxyId);
		retVal.addContent(proxyFullName);

		return retVal;
	}

	@Override
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> retVal = new LinkedList<DbProxy>();
		retVal.add(m_actualResource);
		return retVal;
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return m_actualResource.getFullName();
	}

	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		ComplexSubParameter complexSubParametr = new ComplexSubParameter();
		// Only the proxy alias is passed on, under the attribute name "node-name".
		complexSubParametr.setAttribute("node-name", m_actualResource.getAlias());
		return complexSubParametr;
	}
}
