/*
 * Wraps a technology code as a permission resource of kind "TECHNOLOGY", keyed by the code string,
 * with a deleted flag fixed by the caller at construction. Where it resolves a proxy, the result
 * depends on the thread. Off the main thread it uses the proxy of the server hosting the
 * installation found through RegisteredProductInfrastructure.TYPE_FOCAL. On the main thread the
 * context gets "?" and the proxy list comes from DbProxies.loadAll. Its descendants and instances
 * are the instances of this technology across all proxies, and delegation compares technology
 * codes, optionally limited to resources that sit only on a given proxy.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class ResourceTechnology extends Resource<TechnologyCode>
{
	/**
	 * Set once in the constructor; when true, getDirectDescendantResources returns an empty list
	 * without querying instances.
	 */
	private boolean m_deleted;
	
	public ResourceTechnology(TechnologyCode techCode, boolean deleted) throws PssInternalException
	{
		super("TECHNOLOGY", techCode);
		m_deleted = deleted;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element retVal = new Element("technology");
		Element techCode = new Element("technology-code").setText(m_actualResource.getCode());
		Element techName = new Element("technology-name").setText(m_actualResource.getResourceTextSafe(UiLanguage.DEFAULT));
		retVal.addContent(techCode);
		retVal.addContent(techName);
		return retVal;
	}

	@Override
	public boolean isDeleted() throws PssInternalException
	{
		return m_deleted;
	}

	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		TechnologyCode dbTechnology = getActualResource();
		String technologyCode = dbTechnology.getCode();
		
		ComplexSubParameter complexSubParametr = new ComplexSubParameter();
		complexSubParametr.addAttribute(new ComplexParameterAttribute("technology-code", technologyCode));
		return complexSubParametr;
	}

	@Override
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		String proxyKeyValue = "?";
		// Stays "?" on the main thread; elsewhere it becomes the id of the same proxy that
		// getResourceProxies returns off the main thread.
		if (!MainThread.isMainThread())
			proxyKeyValue = Integer.toString(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getProxy().getId());
		
		return new PermissionResourceContext(proxyKeyValue, getKeyValue(), "?", "?", "?");
	}

	@Override
	public String getKeyValue()
	{
		return m_actualResource.getCode();
	}

	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		LinkedList<Resource<?>> retVal = new LinkedList<Resource<?>>();
		
		if (isDeleted())
			return retVal;
		
		// collect all instances of this technology
		LinkedList<DbInstance> dbInstances = DbInstances.loadByTechnologyOnAllProxies(m_actualResource, true);
		Iterator<DbInstance> dbInstIt = dbInstances.iterator();
		while (dbInstIt.hasNext())
		{
			DbInstance dbInstance = dbInstIt.next();
 			
			// Each instance row is resolved by id through ResourceTypeInstance, so the same query
			// that getResourceInstances uses yields Resource objects here.
			Resource<?> resInst = ResourceTypeInstance.getInstance().getResourceById(dbInstance.getId());
			retVal.add(resInst);
		}		
		
		return retVal;
	}

	@Override
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		LinkedList<TechnologyCode> retVal = new LinkedList<TechnologyCode>();
		retVal.add(m_actualResource);
		return retVal;
	}

	@Override
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return DbInstances.loadByTechnologyOnAllProxies(m_actualResource, true);
	}

	@Override
	public String getDescription() throws PssInternalException
	{
		return "'" + m_actualResource.getResourceTextSafe() + "' Technology";
}

	@Override
	public boolean delegates(Resource<?> otherResource, boolean checkHierarchicalResources, ResourceProxy containedProxy) throws PssInternalException
	{
		// check stand-alone resources delegation
		if (otherResource instanceof ResourceTechnology)
			return getKeyValue().equals(otherResource.getKeyValue());
		
		// check in case different proxy given
		if (containedProxy != null)
		{
			// both resources should be installed on the same proxy in order to be resource containing proxy delegated
			boolean sameProxy = true;
			
			// check proxies delegation
			Iterator<DbProxy> otherProxiesIt = otherResource.getResourceProxies().iterator();
			// When a proxy is given, every proxy of the other resource must match its id, and one
			// mismatch returns false. For example, with the other resource on proxies 5 and 6 and
			// containedProxy 5, the loop stops at 6 and the method returns false; an empty proxy
			// list passes.
			while (otherProxiesIt.hasNext())
			{
				DbProxy otherProxy = otherProxiesIt.next(); 
				if (otherProxy.getId() != containedProxy.getActualResource().getId())
				{
					sameProxy = false;
					break;
				}
			}

			// if the other resource is defined on a different proxy, the proxy containing resource is not delegated
			if (!sameProxy)
				return false;
		}
		
		// check technologies delegation: full if all technologies of the other resource match, partial if any does
		boolean resourceDelegated = true;
		// resourceDelegated stays true only if every technology of the other resource equals this
		// one, while resourcePartiallyDelegated turns true on the first match.
		boolean resourcePartiallyDelegated = false;
		Iterator<TechnologyCode> otherTechsIt = otherResource.getResourceTechnologies().iterator();
		while (otherTechsIt.hasNext())
		{
			TechnologyCode otherTechCode = otherTechsIt.next();
 			
			if (!otherTechCode.equals(m_actualResource))
				resourceDelegated = false;
			else
				resourcePartiallyDelegated = true;
		}		
		
		// For another resource with technologies A and B, where this technology is A, the
		// hierarchical check returns true and the plain one returns false. A resource with no
		// technologies gives true for the plain check and false for the hierarchical one.
		if (checkHierarchicalResources)
			return resourcePartiallyDelegated;
		else
			return resourceDelegated;
	}

	@Override
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> proxies = null;
		
		// Off the main thread the list has one proxy; on the main thread, DbProxies.loadAll(false)
		// supplies the list.
		if (!MainThread.isMainThread())
		{
			proxies = new LinkedList<DbProxy>();
			proxies.add(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getProxy());
		}
		else
		{
			proxies = DbProxies.loadAll(false);
		}
		
		return proxies;
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return m_actualResource.getResourceTextSafe(UiLanguage.DEFAULT);
	}
}
