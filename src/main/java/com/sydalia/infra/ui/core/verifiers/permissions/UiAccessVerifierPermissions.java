/*
 * Grants or withholds full access by looking up the permission definitions for a UI identifier and
 * checking them against the resources named in the request. The definitions are loaded once from
 * the registry settings tree.
 */
package com.sydalia.infra.ui.core.verifiers.permissions;

import com.sydalia.infra.ui.core.verifiers.UiAccessVerifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class UiAccessVerifierPermissions extends UiAccessVerifier
{
	private static final String UI_SETTINGS = "/registry/products/infrastructure/ui/settings/";
	
	/**
	 * Keyed by UI identifier and filled in loadDefinitions, which the base constructor calls, so
	 * this field needs no initializer.
	 */
	private HashMap<String,PermissionsVerifier> m_permissionsVerifiers;
	
	public UiAccessVerifierPermissions() throws PssInternalException {}

	@Override
	protected void loadDefinitions() throws PssInternalException 
	{
		m_permissionsVerifiers = new HashMap<String,PermissionsVerifier>();
		Element uiAccessSettings = QuickRegistry.getTree(UI_SETTINGS);
		Iterator<?> iterator = uiAccessSettings.getChildren().iterator();
	    while(iterator.hasNext())
	    {
	    	Element uiAccessElement = (Element)iterator.next();
	    	// The element name itself is the UI identifier, and a later element with the same name
	    	// replaces an earlier one.
	    	String uiIdentifier = uiAccessElement.getName();
			Element permissions = uiAccessElement.getChild("permissions");
			// Entries without a permissions child get no verifier and so are always refused full
			// access.
			if(permissions != null)
			{
				PermissionsVerifier verifier = new PermissionsVerifier(uiIdentifier,permissions);
				m_permissionsVerifiers.put(uiIdentifier, verifier);
			}
	    }
	}
	
	@Override
	public boolean verifyFullAccess(String uiIdentifier, Element request,User user) throws PssInternalException
	{
		PermissionsVerifier verifier = m_permissionsVerifiers.get(uiIdentifier);
		// An unknown or null identifier gives false rather than an error, which also stops
		// UiAccessManager before it reaches the later verifiers.
		if(verifier == null)
		{
			return false;
		}
		else
		{
			LinkedList<UiResourceDefinition> resources = getResources(request);
			return verifier.verifyFullAccess(resources, user);
		}
	}
	
	private LinkedList<UiResourceDefinition> getResources(Element request)
	{
		Element resources = request.getChild("resources");
		// Null here makes each permission check pass if the user holds the permission on any
		// resource.
		if (resources == null || resources.getChildren("resource").isEmpty())
		{
			return null;
		}
		else
		{
			LinkedList<UiResourceDefinition> uiResourcesDefinition = new LinkedList<UiResourceDefinition>();
			Iterator<?> iterator = resources.getChildren("resource").iterator();
		    while(iterator.hasNext())
		    {
		    	Element resourceDefinition = (Element)iterator.next();
		    	// Missing type or id attributes are passed on as null.
		    	String resourceType = resourceDefinition.getAttributeValue("type");
		    	String resourceId = resourceDefinition.getAttributeValue("id");
		    	uiResourcesDefinition.add(new UiResourceDefinition(resourceType, resourceId));
		    }
			return uiResourcesDefinition;
		}
	}
}
