/*
 * Checks one permission for a user against the resources listed in a UI request, and every listed
 * resource must pass. checkAccess does not use the fullAccess flag; it is only carried so the
 * caller can sort verifiers into groups. checkPartial chooses between partial and complete
 * permission for resources that are neither proxies nor checked on any resource or by type.
 */
package com.sydalia.infra.ui.core.verifiers.permissions;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.LinkedList;

public class PermissionVerifier
{
	private Permission m_permission;
	private boolean m_fullAccess;
	private boolean m_checkPartial;
	
	public PermissionVerifier(Permission permission,boolean fullAccess,boolean checkPartial)
	{
		m_permission = permission;
		m_fullAccess = fullAccess;
		m_checkPartial = checkPartial;
	}
	
	public boolean isFullAccess()
	{
		return m_fullAccess;
	}
	
	public String getKey()
	{
		return m_permission.getKey().toString();
	}
	
	public boolean checkAccess(LinkedList<UiResourceDefinition> resources, User user) throws PssInternalException
	{
		// With no resources listed, the permission only needs to hold on some resource.
		if(resources == null || resources.isEmpty())
		{
			return user.hasPermissionOnAnyResource(m_permission);
		}
		else
		{
			// The first failing resource returns false, so a list [passes, fails, ...] gives false
			// without checking the later entries.
			for(UiResourceDefinition resourceDefinition : resources)
			{
				if(resourceDefinition.checkOnAny())
				{
					if(!user.hasPermissionOnAnyResource(m_permission))
					{
						return false;
					}
				}
				else if (resourceDefinition.checkByType()) 
				{
					if(!user.hasPermissionByType(m_permission,(ResourcesFactory.produce(resourceDefinition.getResourceType()))))
					{
						return false;
					}
				}
				else
				{
					ResourceType resourceType = ResourcesFactory.produce(resourceDefinition.getResourceType());
					String resourceId = resourceDefinition.getResourceId();
					// Proxy resources are checked by proxy id, where the id "-1" asks for the
					// permission on all proxies instead of on one.
					if (resourceType instanceof ResourceTypeProxy) 
					{
						if(resourceId.equals("-1"))
						{
							if(!user.hasPermissionOnI3TechnologyAllProxies(m_permission))
							{
								return false;
							}
						}
						else
						{
							// The actual resource behind a proxy is cast to DbProxy to get the id
							// that the user check needs.
							Resource<?> resource = resourceType.getResourceById(resourceId);
							if(!user.hasPermissionOnI3TechnologySpecificProxy(m_permission,((DbProxy)resource.getActualResource()).getId()))
							{
								return false;
							}
						}
					}
					else
					{
						Resource<?> resource = resourceType.getResourceById(resourceId);
						if(m_checkPartial)
						{
							if(!user.hasPartialPermission(m_permission,resource))
							{
								return false;
							}
						}
						else
						{
							if(!user.hasPermission(m_permission,resource))
							{
								return false;
							}
						}
					}
				}
			}
			return true;
		}
	}
}
