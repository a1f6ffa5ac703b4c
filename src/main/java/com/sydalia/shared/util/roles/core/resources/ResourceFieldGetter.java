/*
 * Answers named column lookups for list elements that are Resource objects. "selected" and the
 * resource-id field are handled for every resource. Any other field is dispatched on the class of
 * the wrapped object: exact class match for DbInstance, EnhancedDbApptier and
 * EnhancedDbEnvironment, and instanceof for TechnologyCode. Each branch knows a fixed set of field
 * names. An unknown type or field throws InfraException. The language given at construction
 * localizes technology texts.
 */
package com.sydalia.shared.util.roles.core.resources;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

//returns values of basic fields (such as name and id) of the resources in a resources list.
//the list elements are of type Object, so these specific properties can not be accessed regularly
public class ResourceFieldGetter implements EnhancedListFieldInterface
{
	private UiLanguage m_language;
	
	public ResourceFieldGetter(UiLanguage language)
	{
		m_language = language;
	}
	
	@Override
	public String getFieldValue(Object listElement, String fieldName) throws PssInternalException
	{
		// A list element that is not a Resource raises ClassCastException here.
		Resource<?> resource = (Resource<?>) listElement;

		// Both "selected" and resource-id are answered before getActualResource is used, so they
		// work for any resource type.
		if("selected".equals(fieldName))
			return Boolean.toString(resource.isSelectedInRole());
		
		if(Resource.RESOURCE_ID_PARAMETER.equals(fieldName))
			return resource.getKeyValue();
		else if(resource.getActualResource().getClass().equals(DbInstance.class))
		{
			// Exact class equality is used here, so a subclass of DbInstance falls through to the
			// later checks, unlike TechnologyCode below, which uses instanceof.
			return getInstanceColumns(resource, fieldName);
		}
		else if(resource.getActualResource().getClass().equals(EnhancedDbApptier.class))
		{
			return getApptierColumns(resource, fieldName);
		}
		else if(resource.getActualResource().getClass().equals(EnhancedDbEnvironment.class))
		{
			return getEnvColumns(resource, fieldName);
		}
		else if(resource.getActualResource() instanceof TechnologyCode)
		{
			return getTechColumns(resource, fieldName);
		}
		else
		{
			// Reached for any other wrapped type, naming its class in the message.
			throw new InfraException(new Exception(), "Unexpected resource type - " + resource.getActualResource().getClass().toString());
		}
	}

	private String getInstanceColumns(Resource<?> resource, String fieldName) throws PssInternalException
	{
		DbInstance instance = (DbInstance) resource.getActualResource();
		
		// The technology column is localized through the constant key "tech_" plus the code, so
		// code X looks up "tech_X". PROXY_FULL_NAME gives the alias of the instance server's
		// proxy.
		if(Resource.RESOURCE_NAME_PARAMETER.equals(fieldName))
			return resource.getNameValue();
		else if("INSTANCE_SERVER".equals(fieldName))
			return instance.getServer().getName();
		else if("INSTANCE_TECHNOLOGY_CODE".equals(fieldName))
			return new UiMessageConstants(m_language).getConstantSafe("tech_" + instance.getTechnology().getTechnologyCode());
		else if("PROXY_FULL_NAME".equals(fieldName))
			return instance.getServer().getProxy().getAlias();
		else
			throw new InfraException(new Exception(), "Unexpected instance field requested - " + fieldName);
	}

	private String getApptierColumns(Resource<?> resource, String fieldName) throws PssInternalException
	{
		//the resource name for apptier is "DbApptier.getName" - name is different from ID
		EnhancedDbApptier apptier = (EnhancedDbApptier) resource.getActualResource();
		// ENVIRONMENT_NAME comes from the owning environment, and PROXY_FULL_NAME from that
		// environment's proxy alias.
		if(Resource.RESOURCE_NAME_PARAMETER.equals(fieldName))
			return resource.getNameValue();
		else if("ENVIRONMENT_NAME".equals(fieldName))
			return apptier.getEnvironment().getName();
		else if("PROXY_FULL_NAME".equals(fieldName))
			return apptier.getEnvironment().getProxy().getAlias();
		else
			throw new InfraException(new Exception(), "Unexpected app tier field requested - " + fieldName);
	}
	
	private String getEnvColumns(Resource<?> resource, String fieldName) throws PssInternalException
	{
		EnhancedDbEnvironment env = (EnhancedDbEnvironment) resource.getActualResource();
		// Only the name and the proxy alias are supported; every other field falls through to the
		// exception.
		if(Resource.RESOURCE_NAME_PARAMETER.equals(fieldName))
			return resource.getNameValue();
		else if("PROXY_FULL_NAME".equals(fieldName))
			return env.getProxy().getAlias();
	
		throw new InfraException(new Exception(), "Unexpected Environment field requested - " + fieldName);
	}
	
	private String getTechColumns(Resource<?> resource, String fieldName) throws PssInternalException
	{
		TechnologyCode tech = (TechnologyCode) resource.getActualResource();
		// The name is the language-specific text of the code. Any other field, PROXY_FULL_NAME
		// included, throws.
		if(Resource.RESOURCE_NAME_PARAMETER.equals(fieldName))
			return tech.getResourceText(m_language);
		
		throw new InfraException(new Exception(), "Unexpected Technology field requested - " + fieldName);
	}

}
