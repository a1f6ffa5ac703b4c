/*
 * Answers whether a user holds a permission on a resource. doWork reads the request's child
 * elements, passes them to runLocally and writes has-permission as true or false. runLocally loads
 * the user and builds the permission and resource from their type names. It then picks one of six
 * user checks from the proxy id and the mandatory and complete flags.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCheckUserPermission implements InterfaceRequestXml {

	public static final String REQUEST_TYPE = "check-user-permission";
	/**
	 * Names of the request's child elements; has-permission is the element written to the answer.
	 */
	public static final String USER_ID_PARAMETER = "user-id";
	public static final String PERMISSION_TYPE_PARAMETER = "permission-type";
	public static final String PERMISSION_OPERATION_PERAMETER = "permission-operation";
	public static final String RESOURCE_TYPE_PARAMETER = "resource-type";
	public static final String RESOURCE_ID_PARAMETER = "resource-id";
	public static final String MANDATORY_PARAMETER = "mandatory";
	public static final String COMPLETE_PARAMETER = "complete";
	public static final String PROXY_ID_PARAMETER = "proxy-id";
	public static final String HAS_PERMISSION_PARAMETER = "has-permission";
	public static final String REQUEST_SOURCE = "request-source";

	public RequestCheckUserPermission() {
	}

	@Override
	public void doWork(final Element in, final Element out) throws Throwable {
		String userId = in.getChildText(USER_ID_PARAMETER);
		String permissionType = in.getChildText(PERMISSION_TYPE_PARAMETER);
		String permissionOperation = in.getChildText(PERMISSION_OPERATION_PERAMETER);
		String resourceType = in.getChildText(RESOURCE_TYPE_PARAMETER);
		String resourceId = in.getChildText(RESOURCE_ID_PARAMETER);
		// A missing element gives null text, which parses as false, so both flags default to
		// false.
		boolean mandatory = Boolean.parseBoolean(in.getChildText(MANDATORY_PARAMETER));
		boolean complete = Boolean.parseBoolean(in.getChildText(COMPLETE_PARAMETER));
		Element proxyIdElement = in.getChild(PROXY_ID_PARAMETER);
		Integer proxyId = null;
		// The proxy id is optional. Its text is parsed before the try, so non-numeric text fails
		// with a NumberFormatException that is not wrapped.
		if (proxyIdElement != null) {
			proxyId = Integer.parseInt(proxyIdElement.getText());
		}
		try {
			boolean permitted = RequestCheckUserPermission.runLocally(userId, resourceType, resourceId,
					permissionType, permissionOperation, mandatory, complete, proxyId);
			out.addContent(new Element(HAS_PERMISSION_PARAMETER).setText(Boolean.toString(permitted)));
		} catch (PssInternalException e) {
			// Error 17859 passes through as is. Any other failure is wrapped with the caller named
			// in request-source, printed as null when absent, and with the original message.
			if (e.getErrorNumber() != 17859) {
				throw new InfraException(e, "Permission check failed. roles API client: "
						+ in.getChildText(REQUEST_SOURCE) + ", cause of failure: " + e.getMessage() + ".");
			} else {
				// rethrown unchanged
				throw e;
			}
		}
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	/**
	 * Static, so the check can run in this JVM without a request element.
	 */
	public static boolean runLocally(final String userId, final String resourceType, final String resourceId,
			final String permissionType, final String permissionOperation, final boolean mandatory,
			final boolean complete, final Integer proxyId) throws PssInternalException {
		User user = Users.getInstance().loadUserById(userId);
		Permission permission = PermissionsFactory.produce(permissionType, permissionOperation);
		Resource<?> resource = ResourcesFactory.produce(resourceType, resourceId);
		boolean permitted = false;

		// With a proxy id the complete flag is ignored, and the resource must be a
		// ResourceTechnology for the cast.
		if (proxyId != null) {
			if (mandatory) {
				permitted = user.verifyPermissionOnTechnologySpecificProxy(permission, (ResourceTechnology) resource,
						proxyId.intValue());
			} else {
				permitted = user.hasPermissionOnTechnologySpecificProxy(permission, (ResourceTechnology) resource,
						proxyId.intValue());
			}
		} else {
			// Exactly one of the four flag combinations matches. For example, complete true and
			// mandatory false calls hasCompletePermission, and complete false and mandatory true
			// calls verifyPermission.
			if (complete && !mandatory) {
				permitted = user.hasCompletePermission(permission, resource);
			}
			if (!complete && !mandatory) {
				permitted = user.hasPermission(permission, resource);
			}
			if (complete && mandatory) {
				permitted = user.verifyCompletePermission(permission, resource);
			}
			if (!complete && mandatory) {
				permitted = user.verifyPermission(permission, resource);
			}
		}
		return permitted;
	}

}
