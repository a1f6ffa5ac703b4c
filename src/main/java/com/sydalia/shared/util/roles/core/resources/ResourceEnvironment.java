/*
 * Wraps an EnhancedDbEnvironment. The id is kept as a decimal string, which is the key, and the
 * name is cached. Its permission context fixes only the proxy id and environment name. Its
 * descendants are the apptier resources that ResourceTypeApptier lists for it. Technologies and
 * instances are gathered from its apptiers and instance links. Delegation covers the same
 * environment by key, and apptiers and instances through ResourcesDelegation keyed on the
 * environment name. Other resources are only checked in reverse, when partial checks are allowed.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;

import java.util.LinkedList;

import org.jdom.Element;

public class ResourceEnvironment extends Resource<EnhancedDbEnvironment>
{
	private String m_environmentId;
	private String m_environmentName;
	
	public ResourceEnvironment(EnhancedDbEnvironment dbEnvironment) throws PssInternalException
	{
		super("ENVIRONMENT", dbEnvironment);
		// The cached id and name feed toXml, name(), getDescription and the context; getNameValue
		// reads the wrapped object instead.
		m_environmentId = Integer.toString(dbEnvironment.getId());
		m_environmentName = dbEnvironment.getName();
	}
	
	@Override
	public Element toXml()
	{
		Element environment = new Element("environment");
		Element environmentId = new Element("environment-id").setText(m_environmentId);
		Element environmentName = new Element("environment-name").setText(m_environmentName);
		environment.addContent(environmentId);
		environment.addContent(environmentName);
		return environment;
	}
	
	@Override
	public boolean isDeleted() throws PssInternalException
	{
		return m_actualResource.getIsDeleted();
	}

	public String getEnvironmentName()
	{
		return m_environmentName;
	}
	
	public boolean name(String name)
	{
		// Exact, case-sensitive match against the name cached at construction.
		return m_environmentName.equals(name);
	}
	
	@Override
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		// Context is (proxy id, ?, environment name, ?, ?), for example (3, ?, PROD, ?, ?),
		// leaving technology and the lower levels open.
		return new PermissionResourceContext(Integer.toString(m_actualResource.getProxy().getId()), "?",m_environmentName, "?", "?");
	}

	@Override
	public String getKeyValue()
	{
		return m_environmentId;
	}

	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		LinkedList<Resource<?>> directDescendantResources = new LinkedList<Resource<?>>();
		
		// A deleted environment yields an empty list. Otherwise the list from ResourceTypeApptier
		// is returned as is, not the local list.
		if(isDeleted())
			return directDescendantResources;
		
		return ResourceTypeApptier.getInstance().getApptiersByEnvironment(this);
	}

	@Override
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		// One code per apptier in sorted order; when several apptiers share a technology, its code
		// appears more than once.
		for(DbAppTier dbApptier : m_actualResource.getAppTiersSorted())
		{
			codes.add(dbApptier.getTechnology().getTechnologyCode());
		}
		return codes;
	}

	@Override
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		LinkedList<DbInstance> instances = new LinkedList<DbInstance>();
		
		// One instance per link record in the environment, with no de-duplication.
		for(DbInstanceAppTier instanceAppTier : DbInstanceAppTiers.loadByEnvironment(m_actualResource))
		{
			instances.add(instanceAppTier.getInstance());
		}
		return instances;
	}

	@Override
	public String getDescription() throws PssInternalException
	{
		return "'" + m_environmentName + "' Environment";
	}
	
	@Override
	public boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy) throws PssInternalException
	{
		// Same-type comparison is by key. The apptier and instance checks pass the environment
		// name, not its id, to ResourcesDelegation. Any other kind gets only a reverse check when
		// checkPartial is true.
		if(otherResource instanceof ResourceEnvironment)
			return getKeyValue().equals(otherResource.getKeyValue());
		else if (otherResource instanceof ResourceApptier)
		{
			return ResourcesDelegation.isEnvironmentDelegatesApptier(m_environmentName, ((DbAppTier) otherResource.getActualResource()).getId());
		}
		else if (otherResource instanceof ResourceInstance)
		{
			return ResourcesDelegation.isEnvironmentDelegatesInstance(m_environmentName, ((DbInstance) otherResource.getActualResource()).getId());
		}
		else
			return checkPartial && otherResource.delegates(this, false, null);
	}

	@Override
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		// A single proxy: the one this environment belongs to.
		proxies.add(m_actualResource.getProxy());
		return proxies;
	}

	@Override
	public String getNameValue() throws PssInternalException
	{
		return m_actualResource.getName();
	}

	@Override
	public ComplexSubParameter getComplexSubParameter() throws PssInternalException
	{
		DbEnvironment environment = getActualResource();

		String environmentName = environment.getName();

		ComplexSubParameter subParameter = new ComplexSubParameter();
		// Only the environment name is exported.
		subParameter.addAttribute(new ComplexParameterAttribute("environment-name", environmentName));

		return subParameter;
	}
}
