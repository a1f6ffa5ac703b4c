/*
 * Wraps one database instance as a permission resource of kind "INSTANCE". It exposes the
 * instance's id, name, server, proxy and technology code for XML output, permission contexts,
 * descriptions and complex parameters. It is a leaf in the resource hierarchy: it has no
 * descendants, and its technology, instance and proxy lists each hold exactly one entry taken from
 * the wrapped instance. Two instances delegate each other only when their ids are equal; against
 * any other kind of resource, delegation can only hold through that resource's own delegation
 * check.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceInstance extends Resource<DbInstance>
{
	public ResourceInstance(DbInstance instance) throws PssInternalException
	{
		super("INSTANCE", instance);
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element retVal = new Element("instance");
		// Children are added in the order id, name, server name, technology code; the instance's
		// server and technology are dereferenced without null checks.
		Element instId = new Element("instance-id").setText(Integer.toString(m_actualResource.getId()));
		Element instName = new Element("instance-name").setText(m_actualResource.getName());
		Element instServerName = new Element("instance-server-name").setText(m_actualResource.getServer().getName());
		Element instTechCode = new Element("instance-technology-code").setText(m_actualResource.getTechnology().getTechnologyCode().getCode());
		retVal.addContent(instId);
		retVal.addContent(instName);
		retVal.addContent(instServerName);
		retVal.addContent(instTechCode);
		
		return retVal;
	}

	@Override
	public boolean isDeleted() throws PssInternalException
	{
		return m_actualResource.getIsDeleted();
}

	@Override
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		String technology = m_actualResource.getTechnology().getTechnologyCode().getCode();
		// The proxy position of the context is the id of the proxy behind the instance's server,
		// and the key position reuses getKeyValue.
		String proxy = Integer.toString(m_actualResource.getServer().getProxy().getId()); 
		return new PermissionResourceContext(proxy, technology, "?", "?", getKeyValue());
	}

	@Override
	public String getKeyValue()
	{
		// The key is the decimal id, so an instance with id 42 yields "42"; delegates compares two
		// instances by these strings.
		return Integer.toString(m_actualResource.getId());
	}

	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		return new LinkedList<Resource<?>>();
	}

	@Override
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		// The stored code string is turned back into a TechnologyCode through RegisteredProducts,
		// so the returned list has one element.
		TechnologyCode instTech = RegisteredProducts.getInstance().produceTechnologyDynamic(m_actualResource.getTechnology().getTechnologyCode().getCode());
		LinkedList<TechnologyCode> retVal = new LinkedList<TechnologyCode>();
		retVal.add(instTech);
		return retVal;
	}

	@Override
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		LinkedList<DbInstance> retVal = new LinkedList<DbInstance>();
		retVal.add(m_actualResource);
		return retVal;
	}

	@Override
	public String getDescription() throws PssInternalException
	{
		// For technology code T, name inst1 and server srv this yields 'T' Instance 'inst1'
		// installed on 'srv'.
		String retVal = "'" + m_actualResource.getTechnology().getTechnologyCode().getCode() + "' Instance '" +
				m_actualResource.getName() +
				"' installed on '" + m_actualResource.getServer().getName() + "'";
		return retVal;
}

	@Override
	public boolean delegates(Resource<?> otherResource, boolean checkHierarchicalResources, ResourceProxy containedProxy) throws PssInternalException
	{
		// check stand-alone resources delegation
		if (otherResource instanceof ResourceInstance)
			return getKeyValue().equals(otherResource.getKeyValue());
		
		// Without a hierarchical check, a resource of another kind never delegates an instance.
		// With the check, the other resource is asked with false, which in ResourceProxy and
		// ResourceTechnology keeps that call from asking back, so the two resources cannot recurse
		// into each other.
		if (!checkHierarchicalResources)
			return false;		

		// check whether the other resource delegates this one
		if (otherResource.delegates(this, false, null))
			return true;
		
		return false;
	}

	@Override
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> retVal = new LinkedList<DbProxy>();		
		retVal.add(m_actualResource.getServer().getProxy());
		return retVal;
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return m_actualResource.getName();
	}

	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		DbInstance dbInstance = getActualResource();
		String instName = dbInstance.getName();
		String instServerName = dbInstance.getServer().getName();
		String instTechnologyCode = dbInstance.getTechnology().getTechnologyCode().getCode();
		
		ComplexSubParameter complexSubParametr = new ComplexSubParameter();
		complexSubParametr.addAttribute(new ComplexParameterAttribute("instance-name", instName));
		complexSubParametr.addAttribute(new ComplexParameterAttribute("server-name", instServerName));
		complexSubParametr.addAttribute(new ComplexParameterAttribute("technology-code", instTechnologyCode));
		return complexSubParametr;
	}
}
