/*
 * Wraps an EnhancedDbApptier. The id is stored as a decimal string, which is the key, and the name
 * is cached at construction. Its permission context places the apptier under its environment's
 * proxy, technology and environment name. Its descendants are the instance resources registered
 * for it, and its instances come from instance-apptier links. Delegation covers the same apptier
 * by key, and instances through ResourcesDelegation. Any other resource is only checked in
 * reverse, when partial checks are allowed.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;

import java.util.LinkedList;
import java.util.Set;

import org.jdom.Element;

public class ResourceApptier extends Resource<EnhancedDbApptier>
{
	private String m_apptierId;
	private String m_apptierName;
	
	public ResourceApptier(EnhancedDbApptier dbApptier) throws PssInternalException
	{
		super("APPTIER", dbApptier);
		
		// Snapshot taken once, for example id 42 becomes "42". toXml, getApptierName and
		// getDescription use these cached values, while getNameValue reads the name from the
		// wrapped object on each call.
		m_apptierId = Integer.toString(dbApptier.getId());
		m_apptierName = dbApptier.getName();
	}
	
	@Override
	public Element toXml()
	{
		// Produces <apptier><apptier-id>42</apptier-id><apptier-name>…</apptier-name></apptier>.
		Element apptier = new Element("apptier");
		Element apptierId = new Element("apptier-id").setText(m_apptierId);
		Element apptierName = new Element("apptier-name").setText(m_apptierName);
		apptier.addContent(apptierId);
		apptier.addContent(apptierName);
		return apptier;
	}
	
	@Override
	public boolean isDeleted() throws PssInternalException
	{
		return m_actualResource.getIsDeleted();
	}
	
	@Override
	public PermissionResourceContext getContextValue() throws PssInternalException
	{
		EnhancedDbApptier apptier = getActualResource();

		String technologyCode = apptier.getTechnology().getCode();
		String environmentName = apptier.getEnvironment().getName();
		String proxyId = Integer.toString(apptier.getEnvironment().getProxy().getId());
		// Order is proxy id, technology code, environment name, apptier key, with the last
		// position left as "?". For proxy 3, environment "PROD" and apptier 42 this gives (3,
		// code, PROD, 42, ?).
		return new PermissionResourceContext(proxyId, technologyCode, environmentName, getKeyValue(), "?");
	}

	@Override
	public String getKeyValue()
	{
		return m_apptierId;
	}
	
	public String getApptierName()
	{
		return m_apptierName;
	}
	
	@Override
	public LinkedList<Resource<?>> getDirectDescendantResources() throws PssInternalException
	{
		LinkedList<Resource<?>> directDescendantResources = new LinkedList<Resource<?>>();
		
		// A deleted apptier reports no descendants, so a walk down the hierarchy stops here.
		if(isDeleted())
			return directDescendantResources;
		
		Set<DbInstance> instances = ResourceTypeInstance.getInstance().listInstancesByApptier(m_actualResource);
		
		for (DbInstance dbInstance : instances)
		{
			// Each DbInstance is mapped to its registered resource by id, and that lookup's result
			// is added unchanged.
			Resource<?> instance = ResourceTypeInstance.getInstance().getResourceById(dbInstance.getId());
			directDescendantResources.add(instance);
		}
		
		return directDescendantResources;
	}

	@Override
	public LinkedList<TechnologyCode> getResourceTechnologies() throws PssInternalException
	{
		TechnologyCode code = m_actualResource.getTechnology().getTechnologyCode();
		LinkedList<TechnologyCode> codes = new LinkedList<TechnologyCode>();
		codes.add(code);
		return codes;
	}

	@Override
	public LinkedList<DbInstance> getResourceInstances() throws PssInternalException
	{
		LinkedList<DbInstance> instances = new LinkedList<DbInstance>();
		
		// One entry per link record returned, with no de-duplication.
		for(DbInstanceAppTier instanceAppTier : DbInstanceAppTiers.loadByAppTier(m_actualResource))
		{
			instances.add(instanceAppTier.getInstance());
		}
		
		return instances;
	}

	@Override
	public String getDescription() throws PssInternalException
	{
		return "'" + m_apptierName + "' Apptier in '" + m_actualResource.getEnvironment().getName() + "' Environment";
	}

	@Override
	public boolean delegates(Resource<?> otherResource, boolean checkPartial, ResourceProxy myProxy) throws PssInternalException
	{
		// Same-type comparison is by key only. An instance is checked by ids through
		// ResourcesDelegation. Any other kind is answered only when checkPartial is true, by
		// asking whether that resource delegates this apptier with partial checks off.
		if(otherResource instanceof ResourceApptier)
			return getKeyValue().equals(otherResource.getKeyValue());
		else if (otherResource instanceof ResourceInstance)
		{
			return ResourcesDelegation.isApptierDelegatesInstance(m_actualResource.getId(), ((DbInstance) otherResource.getActualResource()).getId());
		}
		else
			return checkPartial && otherResource.delegates(this, false, null);
	}

	@Override
	public LinkedList<DbProxy> getResourceProxies() throws PssInternalException
	{
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		// A single proxy: the one owning this apptier's environment.
		proxies.add(m_actualResource.getEnvironment().getProxy());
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
		// Exports only the apptier name and its environment's name; the id is not included.
		DbAppTier apptier = getActualResource();

		String apptierName = apptier.getName();
		String apptierEnvironment = apptier.getEnvironment().getName();

		ComplexSubParameter subParameter = new ComplexSubParameter();
		subParameter.addAttribute(new ComplexParameterAttribute("apptier-name", apptierName));
		subParameter.addAttribute(new ComplexParameterAttribute("environment-name", apptierEnvironment));

		return subParameter;
	}
}
