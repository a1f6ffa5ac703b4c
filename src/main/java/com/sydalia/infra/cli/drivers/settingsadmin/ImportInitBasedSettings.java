package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

/**
 * Import base adding checks that a definition names a known technology and entity and has uniquely
 * named identifiers.
 */
public abstract class ImportInitBasedSettings extends ImportSettings 
{
	protected abstract Element getTechnologyElement(Element definition) throws PssInternalException;
	
	/**
	 * Runs parent checks first, then technology/entity, then identifiers. The first failure stops
	 * the rest.
	 */
	@Override
	protected void validateDefinition(Element definition) throws PssInternalException
	{
		//Performs parent validation
		super.validateDefinition(definition);

		//Gets the definition name
		String definitionName = definition.getAttributeValue("name");
		
		//Performs technology/entity validation
		validateTechnologyAndEntity(definition);
		
		//Performs identifiers validation
		List<?> identifiers = definition.getChildren();
		// Every child element counts as an identifier, whatever its element name.
		validateIdentifiers(identifiers, definitionName);
	}

	/**
	 * Performs validation against the identifiers composing a definition.
	 * 
	 * @param identifiers The definition identifiers.
	 * @param definitionName The definition name.
	 * @throws PssInternalException
	 */
	protected void validateIdentifiers(List<?> identifiers, String definitionName) throws PssInternalException
	{		
		//An entity must have at least 1 identifier
		if (identifiers.size() == 0)
		{
			throw new InfraException(null, "Setting " + definitionName + " must include at least one identifier.");
		}
		
		//Identifier's name must be unique inside a setting
		for (int i=0; i < identifiers.size(); i++)
		{
			Element identifier = (Element) identifiers.get(i);
			String identifierName = identifier.getAttributeValue("name");
			for (int j=i+1; j < identifiers.size(); j++)
			{
				Element tmpIdentifier = (Element) identifiers.get(j);
				String tmpIdentifierName = tmpIdentifier.getAttributeValue("name");
				// Names are compared case-sensitively, so "A" and "a" both pass. An identifier
				// without "name" throws NullPointerException once it is compared.
				if (identifierName.equals(tmpIdentifierName))
				{
					throw new InfraException(null, "Setting " + definitionName + " contains duplicate identifiers (" + identifierName + ").");
				}
			}
		}
	}
	
	/**
	 * Performs validation against technology and entity elements defined inside a setting.
	 * {@link EntitiesConfiguration}.
	 * 
	 * @param definition The setting to be validated.
	 * @throws PssInternalException
	 */
	protected void validateTechnologyAndEntity(Element definition) throws PssInternalException
	{		
		String technologyCode = definition.getAttributeValue("technology");
		String entityCode = definition.getAttributeValue("entity");
		String definitionName = definition.getAttributeValue("name");
		
		//All definitions must have a technology and an entity
		if (technologyCode == null)
		{
			throw new InfraException(null, "Setting " + definitionName + " must include a valid technology code.");
		}
		
		// getEntityElement reads the children of this element, so the subclass must not return
		// null.
		Element technology = getTechnologyElement(definition);
		Element entity = getEntityElement(technology, entityCode);
		if (entity == null)
		{
			throw new InfraException(null, "Setting " + definitionName + " must include a valid entity code.");
		}		
	}	
	
	protected Element getEntityElement(Element technology, String entityCode) throws PssInternalException
	{
		ListIterator<?> iterator = technology.getChildren("ENTITY").listIterator();
		while (iterator.hasNext())
		{
			//The first entity with a matching type is returned
			Element entityElement = (Element) iterator.next();
			// Every ENTITY child must carry "type", or this throws. The match is case-sensitive.
			if (entityElement.getAttributeValue("type").equals(entityCode))
			{
				return entityElement;
			}
		}
		return null;
	}

}
