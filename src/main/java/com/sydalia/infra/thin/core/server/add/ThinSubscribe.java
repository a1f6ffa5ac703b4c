/*
 * Registers a trial user and builds that user's client package. The constructor validates and
 * lower-cases the user name, generates a random 20-character authentication value and takes the
 * first proxy. doSubscribe refuses to run unless trial mode is configured, then checks that the
 * user does not yet exist. With checkOnly it stops after that check and returns null. Otherwise it
 * adds an application for the user and a role allowing MONITOR VIEW on the new environment. It
 * registers the authentication value with the database and the authenticator, adds the user with
 * the encrypted password and returns the path of the trial zip. The same authentication value is
 * stored on the server and written encrypted into the package, which lets the package
 * authenticate.
 */
package com.sydalia.infra.thin.core.server.add;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbUserAuthenticate;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.infra.thin.core.server.security.ThinAuthenticator;
import com.sydalia.infra.thin.core.server.security.ThinIdentifiers;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

public class ThinSubscribe
{
	private String m_userName;
	private String m_clearPassword;
	private String m_authentication;
	private DbProxy m_proxy;
	private boolean m_full;

	public ThinSubscribe(String userName, String clearPassword, boolean full) throws PssInternalException
	{
    	// The raw name is validated before lower-casing; every later lookup and insert uses the
    	// lower-cased form.
    	ThinIdentifiers.validate("username", userName);
		
		m_userName = EnhancedString.lower(userName);
		m_clearPassword = clearPassword;
		m_authentication = EnhancedString.getRandomString(20);
		m_proxy = DbProxy.loadFirst();
		m_full = full;
	}

	//
	// Public
	//

	public String doSubscribe(boolean checkOnly) throws PssInternalException
	{
		// Checked before any validation or write, so nothing is created when trial mode is off.
		boolean isTrial = ThinRegistrySettings.isTrial();
		if (!isTrial)
		{
			throw new InfraException(null, "trial mode is not configured");
		}
	    
		createDbEntities(checkOnly);

		// In check mode only validation has run: nothing is written and no package is built.
		if (checkOnly)
		{
			return null;
		}
			
		ThinDeploymentTrial deployment = new ThinDeploymentTrial(m_proxy, m_full, m_userName, m_authentication);
		String zipFile = deployment.create();
		return zipFile;
	}

	//
	// Private
	//

	private void createDbEntities(boolean checkOnly) throws PssInternalException
	{
		// Fails for an existing user before anything is written; the application name is derived
		// from the user name.
		ThinIdentifiers.validateNotExist(m_userName);
		
		String applicationName = ThinIdentifiers.getApplicationName(m_userName);
		EntityApplication newUserApplication = new EntityApplication(applicationName);
		if (checkOnly)
		{
			return;
		}

		DbEnvironment dbEnvironment = newUserApplication.add(m_proxy, null, false, true);

		// The admin user is recorded as the creator of both the role and the new user.
		User adminUser = Users.loadUserByName("admin", true);
		// The role must exist before the user, because the user's role list contains it.
		Role role = addRole(adminUser, dbEnvironment);
		addUser(adminUser, role);
	}

	private void addUser(User adminUser, Role role) throws PssInternalException
	{
		UserRoles userRoles = new UserRoles();
		userRoles.addToList(role);

		// The authentication value is registered in the database and in the authenticator before
		// the user record is added.
		DbUserAuthenticate.add(m_userName, m_authentication);
		ThinAuthenticator.getInstance().addUser(m_userName, m_authentication);
		// Only the encrypted password is passed on; the clear password is not stored by this
		// class.
		String encryptedPassword = new I3Encrypt().encrypt(m_clearPassword);
		Users.getInstance().addNewUser(m_userName, encryptedPassword, userRoles, adminUser);
	}

	/**
	 * Creates a role named after the user, scoped to the single new environment by its id, with
	 * one MONITOR VIEW permission and an empty proxy list. It is then reloaded by name to obtain
	 * the Role object.
	 */
	private Role addRole(User adminUser, DbEnvironment dbEnvironment) throws PssInternalException
	{
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		Permission permission = new Permission(PermissionTypes.MONITOR, PermissionOperations.VIEW);
		permissions.add(permission);
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		Resource<?> environment = ResourcesFactory.produce("ENVIRONMENT", String.valueOf(dbEnvironment.getId()));
		resources.add(environment);
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		Roles.getInstance().addNewRole(m_userName, "ENVIRONMENT", permissions, resources, proxies, adminUser, false);
		return Roles.getInstance().getRoleByName(m_userName, true);
	}
}
