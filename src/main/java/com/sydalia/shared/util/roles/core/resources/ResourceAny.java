/*
 * Placeholder that matches a single unspecified resource: "?" is its key and name, and "?.?.?.?.?"
 * is its context. It reports no descendants, technologies, instances or proxies. It delegates
 * purely by type. It is built with the TECHNOLOGY type and has no wrapped object.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceAny extends Resource<ResourceAny>
{
	public ResourceAny() throws PssInternalException
	{
		super("TECHNOLOGY");
	}

	@Override
	public boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy) throws PssInternalException
	{
		// Only types are compared; the key, checkPartial and proxy are ignored. Any resource whose
		// getType equals this one's TECHNOLOGY type is delegated.
		return otherResource.getType().equals(getType());
	}

	@Override
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		return new PermissionResourceContext("?.?.?.?.?");
	}

	@Override
	public String getDescription() throws PssInternalException
	{
		return "any resource";
	}

	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		// Each call returns a fresh empty list, so callers can add to it without affecting later
		// calls.
		return new LinkedList<Resource<?>>();
	}

	@Override
	public String getKeyValue()
	{
		return "?";
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return "?";
	}

	@Override
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		return new LinkedList<DbInstance>();
	}

	@Override
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		return new LinkedList<DbProxy>();
	}

	@Override
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		return new LinkedList<TechnologyCode>();
	}

	@Override
	public boolean isDeleted() throws PssInternalException
	{
		return false;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		return new Element("any-resource");
	}

	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		return null;
	}
}
