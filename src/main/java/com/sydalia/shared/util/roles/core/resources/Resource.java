/*
 * Wraps a domain object (the "actual resource") with a ResourceType looked up from a type name. It
 * defines what the role code needs from any resource: XML and complex-parameter export, a
 * five-part permission context, a display name and description, and a walk down the hierarchy
 * through direct descendants. It also reports the technologies, database instances and proxies a
 * resource covers, and answers the delegates question between two resources. Identity is type plus
 * key value. A mutable selected-in-role flag lets list views mark resources picked for a role.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

import org.jdom.Element;

public abstract class Resource<MyType>
{
	/**
	 * Field names that ResourceFieldGetter answers for every resource, ahead of any type-specific
	 * column.
	 */
	public static final String RESOURCE_ID_PARAMETER = "resource-id";
	public static final String RESOURCE_NAME_PARAMETER = "resource-name";
	
	protected ResourceType m_resourceType;
	protected MyType m_actualResource;
	/**
	 * Defaults to false, and equals and hashCode ignore it, so two equal resources can differ in
	 * selection.
	 */
	private boolean m_selectedInRole;
	
	/**
	 * Used when no wrapped object exists, as in ResourceAll and ResourceAny; m_actualResource then
	 * stays null.
	 */
	public Resource(String resourceType) throws PssInternalException
	{
		setResourceType(resourceType);
	}
	
	@Override
	public String toString()
	{
		return "Resource type - " + m_resourceType + " actual resource - " + m_actualResource;
	}
	
	public Resource(String resourceType, MyType actualResource) throws PssInternalException
	{
		setResourceType(resourceType);
		m_actualResource = actualResource;
	}
	
	private void setResourceType(String resourceType) throws PssInternalException
	{
		// The name is upper-cased before the factory lookup, so "apptier" and "APPTIER" resolve
		// alike; a failed lookup propagates as PssInternalException out of the constructor.
		m_resourceType = ResourcesFactory.produce(EnhancedString.upper(resourceType));
	}
	
	public abstract Element toXml() throws PssInternalException;

	public abstract boolean isDeleted() throws PssInternalException;

	public abstract ComplexSubParameter getComplexSubParameter() throws PssInternalException;
	
	public MyType getActualResource() throws PssInternalException
	{
		return m_actualResource;
	}

	public abstract PermissionResourceContext getContextValue() throws PssInternalException;

	public abstract String getKeyValue();
	
	public abstract String getNameValue() throws PssInternalException;

	public abstract LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException;

	public abstract LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException;

	public abstract LinkedList<DbInstance> getResourceInstances() throws PssInternalException;

	public abstract LinkedList<DbProxy> getResourceProxies() throws PssInternalException;

	public abstract String getDescription() throws PssInternalException;

	/**
	 * Subclasses use checkPartial to allow one reverse check: they ask
	 * otherResource.delegates(this, false, null), and the false flag stops that reverse call from
	 * recursing back.
	 */
	public abstract boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy)
			throws PssInternalException;
	
	public boolean type(ResourceType type) throws PssInternalException
	{
		return m_resourceType.equals(type.getName());
	}

	public ResourceType getType() throws PssInternalException
	{
		return m_resourceType;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof Resource<?>)
		{
			Resource<?> other = (Resource<?>) obj;
			// Both the type and the key must match, so an apptier and an environment that share id
			// "7" are not equal.
			return other.m_resourceType.equals(m_resourceType) && other.getKeyValue().equals(getKeyValue());
		}
		else
			return false;
	}
	
	@Override
	public int hashCode()
	{
		// Built from the same two values as equals, so equal resources hash alike; key "7" joins
		// the type's string form as "7_" plus that text.
		return (getKeyValue() + "_" + m_resourceType).hashCode();
	}

	public boolean isSelectedInRole() 
	{
		return m_selectedInRole;
	}
	
	public void setSelectedInRole(boolean selectedInRole) 
	{
		this.m_selectedInRole = selectedInRole;
	}
}
