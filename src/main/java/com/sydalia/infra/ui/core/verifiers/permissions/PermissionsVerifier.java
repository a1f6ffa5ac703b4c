/*
 * Holds the permissions read from the registry definition of one UI identifier, split into a
 * full-access group and a read-only group, each keyed by permission key. verifyFullAccess tries
 * the full-access group first and falls back to the read-only group. Both groups are combined with
 * AND or OR according to one relation setting. The result is true for full access, false for
 * read-only access, and an exception when neither group grants access.
 */
package com.sydalia.infra.ui.core.verifiers.permissions;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class PermissionsVerifier 
{
	private String m_uiIdentifier;
	private HashMap<String,PermissionVerifier> m_permissionVerifiersFullAccess;
	private HashMap<String,PermissionVerifier> m_permissionVerifiersReadOnly;
	/**
	 * True means AND and false means OR; both groups use the same relation.
	 */
	private boolean m_permissionsRelationAnd;
	
	public PermissionsVerifier(String uiIdentifier, Element permissions) throws PssInternalException
	{
		m_uiIdentifier = uiIdentifier;
		m_permissionVerifiersFullAccess = new HashMap<String,PermissionVerifier>();
		m_permissionVerifiersReadOnly = new HashMap<String,PermissionVerifier>();
		m_permissionsRelationAnd = getRelation(permissions);
		setPermissions(permissions);
	}
	
	private void setPermissions(Element permissions) throws PssInternalException
	{
		Iterator<?> iterator = permissions.getChildren("permission").iterator();
	    while(iterator.hasNext())
	    {
	    	Element permissionDefinition = (Element)iterator.next();
	    	addPermission(permissionDefinition);
	    }
	}
	
	private boolean getRelation(Element permissions)
	{
		String relation = permissions.getAttributeValue("relation-by-access");
		// A missing attribute or the exact value "and" gives AND; any other value, including "or"
		// or "AND", gives OR.
		if(relation != null && !relation.equals("and"))
		{
			return false;
		}
		return true;
	}
	
	private void addPermission(Element permissionVerifierDefinition) throws PssInternalException
	{
		String fullAccessDefinition = permissionVerifierDefinition.getAttributeValue("full-access");
		boolean fullAccess = false;
		if(fullAccessDefinition != null)
		{
			// parseBoolean is true only for "true" in any letter case, so any other text means
			// false.
			fullAccess = Boolean.parseBoolean(fullAccessDefinition);
		}
		
		String checkPartialDefinition = permissionVerifierDefinition.getAttributeValue("check-partial");
		boolean checkPartial = false;
		if(checkPartialDefinition != null)
		{
			checkPartial = Boolean.parseBoolean(checkPartialDefinition);
		}
		
		String permissionType = permissionVerifierDefinition.getChildText("permission-type");
		String permissionOperation = permissionVerifierDefinition.getChildText("permission-operation");
		
		Permission permission = PermissionsFactory.produce(permissionType, permissionOperation);
		PermissionVerifier permissionVerifier = new PermissionVerifier(permission,fullAccess,checkPartial);
		
		// Two definitions with the same key in one group keep only the later one.
		if(fullAccess)
		{
			m_permissionVerifiersFullAccess.put(permissionVerifier.getKey(),permissionVerifier);
		}
		else
		{
			m_permissionVerifiersReadOnly.put(permissionVerifier.getKey(),permissionVerifier);
		}
	}
	
	public String getKey()
	{
		return m_uiIdentifier;
	}
	
	public boolean verifyFullAccess(LinkedList<UiResourceDefinition> resources, User user) throws PssInternalException
	{
		boolean hasAccess = checkAccess(resources, user,m_permissionVerifiersFullAccess);
		if(hasAccess)
		{
			return true;
		}
		
		hasAccess = checkAccess(resources, user,m_permissionVerifiersReadOnly);
		if(hasAccess)
		{
			return false;
		}
		
		// Reached when neither group grants access, including when both groups are empty.
		throw new InfraException(17859, "you do not have permission to perform this operation.");
	}
	
	private boolean checkAccess(LinkedList<UiResourceDefinition> resources, User user, HashMap<String,PermissionVerifier> verifiers) throws PssInternalException
	{
		boolean hasAccess = false;
		for(PermissionVerifier permissionVerifier : verifiers.values())
		{
			hasAccess = permissionVerifier.checkAccess(resources, user);
			// AND stops at the first denial and OR at the first grant, and the last result is
			// returned. With AND, true then false gives false. An empty group returns false, so
			// with no full-access entries the answer is never full access.
			if((hasAccess && !m_permissionsRelationAnd)||(!hasAccess && m_permissionsRelationAnd))
			{
				break;
			}
		}
		return hasAccess;
	}
}
