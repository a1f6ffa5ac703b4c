/*
 * Copies one proxy role into the main database during attach. attachWorker looks up a main role
 * with the same name and reuses it only when its scope, its permissions (compared both ways) and
 * its user names match the proxy's; otherwise it uses or creates a role whose name carries the
 * proxy alias as a suffix. Proxy permission types and operations are turned into main ids through
 * ProxyDbInformation, with a special mapping for the install permission of proxies below 9.0.0,
 * and each result is added to the chosen role if absent. getMainRole returns that role once attach
 * has run, and null before.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;

import java.util.LinkedList;
import java.util.Map;

public class AttachRole
{
	private DbProxy m_dbProxy;
	private DbRole m_proxyRole;
	private LinkedList<DbUserRole> m_proxyRoleUsers;
	private Map<Integer,DbUser> m_proxyUsers;
	private LinkedList<DbRolePermission> m_proxyRolePermissions;
	private DbRole m_mainRole;
	/**
	 * Turns proxy database ids of permission types and operations into the matching main ids.
	 */
	private ProxyDbInformation m_proxyDbInformation;
	/**
	 * May be null; then no permission is treated as an old install permission.
	 */
	private ProxyVersionInformation m_versionInformation;

	public AttachRole(DbRole proxyRole, LinkedList<DbRolePermission> proxyRolePermissions, LinkedList<DbUserRole> proxyRoleUsers, Map<Integer,DbUser> proxyUsers, DbProxy dbProxy, ProxyDbInformation proxyDbInformation, ProxyVersionInformation versionInformation)
	{
		m_dbProxy = dbProxy;
		m_proxyRole = proxyRole;
		m_proxyRolePermissions = proxyRolePermissions;
		m_proxyRoleUsers = proxyRoleUsers;
		m_proxyUsers = proxyUsers;
		m_proxyDbInformation = proxyDbInformation;
		m_versionInformation = versionInformation;
		m_mainRole = null;
	}
	
	/**
	 * Wraps any failure, runtime ones included, in an InfraException naming the proxy role;
	 * m_mainRole stays null when the work fails before its last step.
	 */
	public void attach() throws PssInternalException
	{
		try
		{
			attachWorker();
		}
		catch (Exception e)
		{
			throw new InfraException(e,"attach of role "+m_proxyRole.getName()+" failed");
		}
	}
	
	private void attachWorker() throws PssInternalException
	{
		boolean loadReferencedObjects = false;
		// handle the role
		DbRole mainRole = DbRole.loadByName(m_proxyRole.getName(),loadReferencedObjects);
		if ( mainRole == null )
		{
			// create the role
			mainRole = new DbRole(m_proxyRole.getName(),m_proxyRole.getScope());
			mainRole.add();
			
			addProxyPermissionsToMain(mainRole);
		}
		else
		{
			// check if permissions are included
			if ( isPermissionsIncluded(mainRole) && checkUsersInclusion(mainRole) )
			{
				// OK
				addProxyPermissionsToMain(mainRole);
			}
			else
			{
				// need to create a new role with different name
				String roleNameUpdated = m_proxyRole.getName()+"_"+m_dbProxy.getAlias();
				// The suffixed role, whether found or new, is not checked for a match; the proxy
				// permissions are simply added to it.
				mainRole = DbRole.loadByName(roleNameUpdated,loadReferencedObjects);
				if ( mainRole == null )
				{
					mainRole = new DbRole(roleNameUpdated,m_proxyRole.getScope());
					mainRole.add();
				}
				addProxyPermissionsToMain(mainRole);
			}
		}	
		m_mainRole = mainRole;
	}
	
	private void addProxyPermissionsToMain(DbRole mainRole) throws PssInternalException
	{
		for (DbRolePermission proxyRolePermission: m_proxyRolePermissions )
		{
			// add permission to role (in main)
			DbPermissionType mainPermissionType = getMainPermissionType(proxyRolePermission);
			DbPermissionOperation mainPermissionOperation = getMainOperation(proxyRolePermission);
			String proxyContext = proxyRolePermission.getContextString(); // the context is copied as is
			// The context string is kept as the proxy had it, and addIfNotExist keeps a permission
			// already on a reused role from being added twice.
			DbRolePermission mainRolePermission = new DbRolePermission(mainRole,mainPermissionType,mainPermissionOperation,proxyContext,true);
			mainRolePermission.addIfNotExist();
		}
	}
	
	/**
	 * For an old install permission, operation 151 is replaced by the main INSTALL operation
	 * loaded by name; for other permissions the proxy operation id is turned into the main id.
	 */
	private DbPermissionOperation getMainOperation(DbRolePermission proxyRolePermission) throws PssInternalException 
	{
		DbPermissionOperation mainOperation;
		
		if ( isOldVersionInstallPermission(proxyRolePermission) )
		{
			DbPermissionOperation operation = proxyRolePermission.getPermissionOperation();
			if ( operation.getId() == 151)
			{
				 mainOperation = DbPermissionOperation.loadByName(PermissionOperations.INSTALL.getValue(), true);
			}
			else 
			{
				mainOperation = DbPermissionOperation.loadById(operation.getId(), true);	
			}
		}
		else
		{
			mainOperation = DbPermissionOperation.loadById(getMainId(proxyRolePermission.getPermissionOperation()), true);
		}
		return mainOperation;
	}

	/**
	 * Old install permissions become the main ADMINISTRATE type; all others have their type id
	 * turned into the main id.
	 */
	private DbPermissionType getMainPermissionType(DbRolePermission proxyRolePermission) throws PssInternalException 
	{
		DbPermissionType mainPermissionType;
		
		if ( isOldVersionInstallPermission(proxyRolePermission) )
		{
			mainPermissionType = DbPermissionType.loadByName(PermissionTypes.ADMINISTRATE.getValue(), true);
		}
		else
		{
			mainPermissionType = DbPermissionType.loadById(getMainId(proxyRolePermission.getPermissionType()), true);
		}
		return mainPermissionType;
	}
 
	/**
	 * Checking both directions means both sides hold the same (type, operation) name pairs;
	 * contexts and duplicates are not compared. Example: main {(T,V)} against proxy {(T,V),(T,I)}
	 * passes the first direction and fails the second.
	 */
	private boolean isPermissionsIncluded(DbRole mainRole) throws PssInternalException
	{
		// scope is also part of permission check
		if ( !mainRole.getScope().equals(m_proxyRole.getScope()) )
		{
			return false;
		}
		
		DbRolesPermissions mainRolePermissions = DbRolesPermissions.loadByRoleId(mainRole.getId());
		// check the inclusion in both directions

		if ( !isPermissionsIncluded(mainRolePermissions.getList(), m_proxyRolePermissions,false) )
		{
			return false;
		}
		
		if ( !isPermissionsIncluded(m_proxyRolePermissions,mainRolePermissions.getList(), true) )
		{
			return false;
		}
		return true;
	}

	/**
	 * True when every permission of the first list has type and operation names equal to some
	 * entry of the second; an empty first list gives true, a non-empty one against an empty second
	 * gives false. firstListIsProxy tells which side needs its ids turned into main ids.
	 */
	private boolean isPermissionsIncluded(LinkedList<DbRolePermission> rolePermissions,
			LinkedList<DbRolePermission> otherRolePermissions, boolean firstListIsProxy) throws PssInternalException
	{
		boolean permissionInclusion = true;
		for ( DbRolePermission rolePermission : rolePermissions )
		{
			if ( !permissionInclusion )
			{
				break;
			}
			String permissionType = getPermissionType(rolePermission,firstListIsProxy);
			String permissionOperation = getPermissionOperation(rolePermission,firstListIsProxy);
			permissionInclusion = false;
			for ( DbRolePermission otherRolePermission : otherRolePermissions )
			{
				// the other list comes from the opposite side, so its IDs are resolved the opposite way
				String otherPermissionType = getPermissionType(otherRolePermission,!firstListIsProxy);
				String otherPermissionOperation = getPermissionOperation(otherRolePermission,!firstListIsProxy);
				if ( permissionType.equals(otherPermissionType) &&
					 permissionOperation.equals(otherPermissionOperation))
				{
					permissionInclusion = true;
					break;
				}
			}		
		}
		return permissionInclusion;
	}
	
	/**
	 * Gives the type name used for comparison: proxy permissions are mapped to main ids first, old
	 * install ones straight to ADMINISTRATE, while main ones use their own id.
	 */
	private String getPermissionType(DbRolePermission rolePermission, boolean isFromProxy) throws PssInternalException
	{
		Integer typeId;
		if ( isFromProxy )
		{
			if ( isOldVersionInstallPermission(rolePermission) )
			{
				return PermissionTypes.ADMINISTRATE.getValue();
			}
			typeId = getMainId(rolePermission.getPermissionType());
		}
		else
		{
			typeId = rolePermission.getPermissionType().getId();
		}
		return PermissionTypes.getPermissionByDbId(typeId, true).getValue();
	}

	private boolean isOldVersionInstallPermission(DbRolePermission dbRolePermission) throws PssInternalException
	{
		// proxies older than 9.0.0 use a separate install permission type, mapped here to ADMINISTRATE
		if ( m_versionInformation == null )
		{
			return false;
		}
		// A proxy version of exactly 9.0.0 counts as new, so its permissions take the normal id
		// mapping.
		if ( m_versionInformation.getVersion().isHigherOrEqualThan(new UpdateVersion("9.0.0")) )
		{
			return false;
		}
		
		// only the old install permission type is affected
		DbPermissionType type = dbRolePermission.getPermissionType();
		if ( type.getId() != 103 )
		{
			return false;
		}
		return true;
	}

	/**
	 * For old install permissions, operations 150, 151 and 152 map directly to names; any other id
	 * falls through to the normal mapping via getMainId.
	 */
	private String getPermissionOperation(DbRolePermission rolePermission, boolean isFromProxy) throws PssInternalException
	{
		int operationId;
		if ( isFromProxy )
		{
			if ( isOldVersionInstallPermission(rolePermission))
			{
				DbPermissionOperation operation = rolePermission.getPermissionOperation();
				switch (operation.getId())
				{
					case 150:	return PermissionOperations.FULL_CONTROL.getValue();
					case 151:	return PermissionOperations.INSTALL.getValue();
					case 152:	return PermissionOperations.VIEW.getValue();
				}
			}
			
			operationId = getMainId(rolePermission.getPermissionOperation());
		}
		else
		{
			operationId = rolePermission.getPermissionOperation().getId();
		}
		return PermissionOperations.getOperationByDbId(operationId, true).getValue();
	}

	/**
	 * Compares counts first, then checks that each main user's name appears among the proxy users,
	 * whose names come from m_proxyUsers keyed by user id. Two roles with no users match.
	 */
	private boolean checkUsersInclusion(DbRole mainRole) throws PssInternalException
	{
		// checks that the main role and the proxy role have the same users (by name)
		
		DbUsersRoles mainRoleUsers = DbUsersRoles.loadByRole(mainRole);
		
		// a different number of users means the users are not the same
		if ( mainRoleUsers.getList().size() != m_proxyRoleUsers.size() )
		{
			return false;
		}
		
		boolean usersInclusion = true;
		for ( DbUserRole mainUserRole : mainRoleUsers.getList() )
		{
			if ( !usersInclusion )
			{
				break;
			}
			String mainUserName = mainUserRole.getUser().getName();
			usersInclusion = false;
			for ( DbUserRole proxyUserRole : m_proxyRoleUsers )
			{
				// look up the proxy user by its id
				DbUser proxyUser = m_proxyUsers.get(proxyUserRole.getUser().getId());
				String proxyUserName = proxyUser.getName();
				if ( mainUserName.equals(proxyUserName))
				{
					usersInclusion = true;
					break;
				}
			}
		}
		return usersInclusion;
	}

	public DbRole getMainRole()
	{
		return m_mainRole;
	}

	/**
	 * Both permission types and operations pass through here, as both are handled as
	 * DatabaseObjectKeyInteger.
	 */
	private Integer getMainId(DatabaseObjectKeyInteger proxy ) throws PssInternalException
	{
		return m_proxyDbInformation.getMainId(proxy);
	}
}
