/*
 * Handles a local login by reading the user name and the password, which is taken as encrypted,
 * from setup parameters. It calls Login.performLogin in this JVM with client authentication off.
 * When check-i3-permission is true, it also verifies that the user has complete
 * install-administration permission on the technology resource. Nothing is written to the
 * response, so success means doWork returned without throwing.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.infraRequest.Login;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.io.InputStream;

import org.jdom.Element;

/**
 * check user validity (password) using the infra login method
 * 
 */
public class RequestLocalLogin implements InterfaceRequestXml {

	public static final String REQUEST_TYPE = "local-login";

	public static final String CHECK_I3_PERMISSION = "check-i3-permission";

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		SetupParameters parameters = new SetupParameters(request);

		// since we use performLogin, password needs to be encrypted in request
		String user = parameters.getParameterValue("i3-user", true);
		String encryptedPassword = parameters.getPasswordParameterValueAsEncrypted("i3-encrypted-password", true);

		// There is no main-JVM branch and no catch here, so any login exception goes straight to
		// the caller.
		Login.performLogin(user, encryptedPassword, false);

		// verify install permission -need to make sure user is install admin
		boolean checkPermissions = parameters.getParameterValueAsBooleanWithDefault(CHECK_I3_PERMISSION, false);

		if (checkPermissions) {
			UserPermissionsManager manager = new UserPermissionsManager(Users.loadUserByName(user, true).getKey());

			// Runs only after the login above has returned without throwing.
			manager.verifyCompletePermission(ResourceTypeTechnology.getInstance(), "IN",
					new Permission[] { UserPermissionsManager.ADMINISTRATE_INSTALL });
		}

	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
