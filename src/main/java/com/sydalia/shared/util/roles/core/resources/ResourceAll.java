/*
 * Stands for every resource at once: it delegates any other resource, uses "*" as its key and
 * name, and returns "*.*.*.*.*" as its context. Hierarchy and coverage queries answer with global
 * data. Its descendants are all registered instance resources, and its instances come from every
 * proxy. Its technologies are the codes wrapped by all technology resources. Its proxies depend on
 * whether the caller runs on the main thread. It is built with the TECHNOLOGY type, yet getType
 * reports null.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceAll extends Resource<ResourceAll>
{
	public ResourceAll() throws PssInternalException
	{
		// No wrapped object is passed, so getActualResource returns null for this resource.
		super("TECHNOLOGY");
	}

	@Override
	public boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy) throws PssInternalException
	{
		// Unconditional, whatever the other resource, checkPartial or proxy argument.
		return true;
	}

	@Override
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		return new PermissionResourceContext("*.*.*.*.*");
	}

	@Override
	public String getDescription() throws PssInternalException
	{
		return "all resources";
	}

	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		// The descendants jump straight to instance resources, skipping the environment and
		// apptier levels.
		return ResourceTypeInstance.getInstance().getResources();
	}

	@Override
	public String getKeyValue()
	{
		return "*";
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return "*";
	}

	@Override
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return DbInstances.loadAllOnAllProxies(true);
	}

	@Override
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		if(!MainThread.isMainThread())
		{//outside the main thread only the proxy of the Focal installation is returned
			LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
			proxies.add(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getProxy());
			return proxies;
		}
		
		// On the main thread every proxy is loaded, not just the one serving the installation.
		return DbProxies.loadAll(false);
	}

	@Override
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		
		for(Resource<?> resource : ResourceTypeTechnology.getInstance().getResources())
		{
			// The cast relies on each technology resource wrapping a TechnologyCode as its actual
			// resource; any other wrapped type would raise ClassCastException.
			TechnologyCode code = (TechnologyCode) resource.getActualResource();
			codes.add(code);
		}
		
		return codes;
	}

	@Override
	public boolean isDeleted() throws PssInternalException
	{
		return false;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		return new Element("all-resources");
	}

	@Override
	public ResourceType getType() throws PssInternalException
	{
		// Returns null, not the TECHNOLOGY type set in the constructor, so code comparing getType
		// results gets no type for this resource.
		return null;
	}

	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		return null;
	}
}
