/*
 * Extends the authentication request and returns early if the inherited check fails, leaving only
 * the parent's response. After a success it can verify that the user has install-administration
 * permission on the technology resource. Unless authenticate-only is true, it also appends the
 * instances the user's environment permissions allow.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import org.jdom.Element;

/**
 * check user validity (password) and return user data in case of success
 * 
 */
public class RequestExternalLogin extends RequestAuthenticateUser {

	// request elements
	public static final String REQUEST_TYPE = "external-login";

	public static final String AUTHENTICATE_ONLY = "authenticate-only";

	public static final String CHECK_I3_TECHNOLOGY_ADMIN = "check-i3-techonology-admin";

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		// perform login
		super.doWork(request, response);

		// Past this point m_user is known to be non-null.
		if (!authentic()) {
			return;
		}

		// verify install admin permission if requested
		if (Boolean.parseBoolean(request.getChildText(CHECK_I3_TECHNOLOGY_ADMIN))) {
			// Boolean.parseBoolean treats a missing element as false, so this check is skipped
			// unless the flag is exactly "true", ignoring case.
			new UserPermissionsManager(m_user.getKeyAsInt()).verifyPermission(ResourceTypeTechnology.getInstance(), "IN",
					new Permission[] { UserPermissionsManager.ADMINISTRATE_INSTALL });
		}

		// The instance list is returned unless authenticate-only is set.
		if (!Boolean.parseBoolean(request.getChildText(AUTHENTICATE_ONLY))) {
			// add instances list
			response.addContent(ResourceTypeInstance.listInstancesByEnvironmentsPermissions(m_user));
		}

	}

}
