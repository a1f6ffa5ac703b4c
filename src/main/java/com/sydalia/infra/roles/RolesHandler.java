/*
 * Registers the roles service's request types: fillRequestsTable pairs each request-name string
 * with a request class, under the service id in-roles. The Handler base class owns the table, and
 * this subclass only supplies its entries. CacheManager reaches this service by sending
 * clear-cache to SERVICE_ID, so that id and that name are what tie the cache code to
 * RequestClearCache.
 */
package com.sydalia.infra.roles;

import com.sydalia.infra.roles.requests.general.RequestClearCache;
import com.sydalia.infra.roles.requests.general.RequestComponentPermission;
import com.sydalia.infra.roles.requests.general.RequestExternalLogin;
import com.sydalia.infra.roles.requests.general.RequestLocalLogin;
import com.sydalia.infra.roles.requests.roles.RequestAddNewRole;
import com.sydalia.infra.roles.requests.roles.RequestDeleteRole;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleHasAllProxies;
import com.sydalia.infra.roles.requests.roles.RequestGetRolePermissions;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleProxies;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleResources;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleSelectedProxies;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleSelectedResources;
import com.sydalia.infra.roles.requests.roles.RequestGetRoles;
import com.sydalia.infra.roles.requests.roles.RequestGetScopes;
import com.sydalia.infra.roles.requests.roles.RequestPermittedOnAllResources;
import com.sydalia.infra.roles.requests.roles.RequestRoleResourcesFilterColumn;
import com.sydalia.infra.roles.requests.roles.RequestUpdateRole;
import com.sydalia.infra.roles.requests.users.RequestAddNewUser;
import com.sydalia.infra.roles.requests.users.RequestCanEditUser;
import com.sydalia.infra.roles.requests.users.RequestChangePassword;
import com.sydalia.infra.roles.requests.users.RequestCheckUserPermission;
import com.sydalia.infra.roles.requests.users.RequestDeleteUser;
import com.sydalia.infra.roles.requests.users.RequestGetNonUserRoles;
import com.sydalia.infra.roles.requests.users.RequestGetUserRoles;
import com.sydalia.infra.roles.requests.users.RequestGetUsers;
import com.sydalia.infra.roles.requests.users.RequestIsI3Manager;
import com.sydalia.infra.roles.requests.users.RequestSetUserDetails;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class RolesHandler extends Handler
{
	/**
	 * Service id that CacheManager puts on its clear-cache requests, both through Requestor and
	 * through the proxy dispatch, so changing it here changes where those requests are addressed.
	 */
	public static final String SERVICE_ID = "in-roles";
	
	public RolesHandler() throws PssInternalException
	{}
	
	/**
	 * Fills the base class's request table with twenty-seven name-to-class entries; each name is
	 * the string a caller sends. Several names do not match their class names: set-role-details
	 * maps to RequestUpdateRole, and get-role-proxies-all-selected maps to
	 * RequestGetRoleHasAllProxies. Look up this table rather than guessing a name from a class.
	 */
	protected void fillRequestsTable() throws PssInternalException
	{
		addRequestType("is-i3-manager",					RequestIsI3Manager.class);
		addRequestType("component-permission",			RequestComponentPermission.class);
		addRequestType("external-login",				RequestExternalLogin.class);
		// CacheManager.clearCacheInProxies and sendToMain both send this exact name, so renaming
		// it here alone leaves their requests without a matching table entry.
		addRequestType("clear-cache",					RequestClearCache.class);
		addRequestType("get-users",						RequestGetUsers.class);
		addRequestType("get-user-roles",				RequestGetUserRoles.class);
		addRequestType("get-non-user-roles",			RequestGetNonUserRoles.class);
		addRequestType("add-new-user",					RequestAddNewUser.class);
		addRequestType("can-edit-user",					RequestCanEditUser.class);		
		addRequestType("delete-user",					RequestDeleteUser.class);
		addRequestType("set-user-details",				RequestSetUserDetails.class);
		addRequestType("check-user-permission",			RequestCheckUserPermission.class);
		addRequestType("user-change-password",			RequestChangePassword.class);
		addRequestType("get-roles",						RequestGetRoles.class);
		addRequestType("get-role-resources",			RequestGetRoleResources.class);
		addRequestType("get-role-selected-resources",	RequestGetRoleSelectedResources.class);
		addRequestType("get-role-permissions",			RequestGetRolePermissions.class);
		addRequestType("get-role-proxies",				RequestGetRoleProxies.class);
		addRequestType("get-role-selected-proxies",		RequestGetRoleSelectedProxies.class);
		addRequestType("get-role-proxies-all-selected",	RequestGetRoleHasAllProxies.class);
		addRequestType("get-scopes",					RequestGetScopes.class);
		addRequestType("permitted-on-all-resources",	RequestPermittedOnAllResources.class);
		addRequestType("role-resource-filter-list",		RequestRoleResourcesFilterColumn.class);
		addRequestType("set-role-details",				RequestUpdateRole.class);
		addRequestType("add-new-role",					RequestAddNewRole.class);
		addRequestType("delete-role",					RequestDeleteRole.class);
		addRequestType("local-login",					RequestLocalLogin.class);
	} 
}
