package com.sydalia.infra.roles.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * 
 * Class containing logic about how to use common parameters inside the request's xml
 * 
 */
public class RequestsCommonData {

	// get list of nodes from request
	public static List<DbProxy> getNodes(Element request) throws PssInternalException {

		Element proxiesElement = request.getChild("nodes");

		List<DbProxy> proxyIds = new LinkedList<DbProxy>();

		// we are not flexible ..either a specific node or otherwise no node at all
		String scope = getScope(request, true);

		if ((proxiesElement != null) && "TECHNOLOGY".equals(scope)) {
			for (Object proxyElement : proxiesElement.getChildren()) {

				// get the node-id attribute for each node child
				String proxyId = ((Element) proxyElement).getAttributeValue("node-id");

				proxyIds.add(DbProxy.loadById(Integer.parseInt(proxyId), true));
			}

			return proxyIds;
		} else {
			return proxyIds;
		}
	} // getNodes

	public static List<Resource<?>> getResources(Element request) throws PssInternalException {

		Element resourcesElement = assertNotNull(request.getChild("resources"), "resources");
		List<Resource<?>> resources = new LinkedList<Resource<?>>();
		for (Object resourceElement : resourcesElement.getChildren()) {

			// get the resource-id attribute for each resource child
			String resourceId = ((Element) resourceElement).getAttributeValue("resource-id");
			Resource<?> resource = ResourcesFactory.produce(getScope(request, true), resourceId);

			resources.add(resource);
		}

		// if no resource, it means all resources
		// in this permission context
		if (resources.size() == 0) {
			resources.add(new ResourceAll());
		}

		return resources;
	}

	/**
	 * get the list of permissions - mandatory
	 * 
	 * @throws PssInternalException
	 */
	public static List<Permission> getPermissions(Element request) throws PssInternalException {

		Element permissionsElement = assertNotNull(request.getChild("permissions"), "permissions");

		List<Permission> permissions = new LinkedList<Permission>();

		for (Object permissionElement : permissionsElement.getChildren()) {

			// get the permission type and operation attributes for each permission child
			String permissionType = ((Element) permissionElement).getAttributeValue("permission-type");

			String permissionOperation = ((Element) permissionElement).getAttributeValue("permission-operation");

			Permission permission = PermissionsFactory.produce(permissionType, permissionOperation);

			permissions.add(permission);
		}
		return permissions;
	}

	private static Element assertNotNull(Element element, String tagName) throws PssInternalException {

		if (element == null) {
			InfraException e = new InfraException(17822, "Missing '" + tagName + "' tag in request");

			e.setParameter("selected-roles", tagName);

			throw e;
		}

		return element;
	}

	/**
	 * 
	 * @param mandatory
	 *            scope is sometimes optional. If mandatory and is missing exception is thrown
	 * @throws PssInternalException
	 */
	public static String getScope(Element request, boolean mandatory) throws PssInternalException {
		if (mandatory) {
			return XMLUtility.getChildTextMandatory(request, "role-scope");
		} else {
			return request.getChildText("role-scope");
		}
	}

	// get role-name parameter if exist
	public static String getRoleName(Element request) {
		return request.getChildText("role-name");
	}

	// get role-id parameter as string
	public static String getRoleId(Element request) {
		return request.getChildText("role-id");
	}

	// get user who is performing the request
	public static User getUserLoggedIn(Element request) throws PssInternalException {
		String userId = XMLUtility.getChildTextMandatory(request, "login-user-id");
		return Users.getInstance().loadUserById(userId);
	}

	// get the user name (optional) make sure to lower the string
	public static String getUserNameParameter(Element request) throws PssInternalException {
		String userName = request.getChildText("user-name");

		// all user names are lower case
		if (userName != null)
			userName = EnhancedString.lower(userName);

		return userName;
	}

	// get the user id (optional)
	public static String getUserIdParameter(Element request) throws PssInternalException {
		return request.getChildText("user-id");
	}

	// get user password (optional)
	public static String getUserPasswordParameter(Element request) throws PssInternalException {
		return request.getChildText("password");
	}

	// get user new password (optional)
	public static String getUserPasswordNewParameter(Element request) throws PssInternalException {
		return request.getChildText("new-password");
	}

	// get user new password confirm (optional)
	public static String getUserPasswordNewConfirmParameter(Element request) throws PssInternalException {
		return request.getChildText("new-password-confirm");
	}

	/**
	 * get user roles (optional for some tasks)
	 * 
	 * @throws PssInternalException
	 */
	public static UserRoles getUserRoles(Element request) throws PssInternalException {
		// get role ids - optional
		UserRoles userRoles = new UserRoles();
		Element roles = request.getChild("selected-roles");
		if (roles != null) {
			Iterator<?> rolesIdsIterator = roles.getChildren().iterator();
			while (rolesIdsIterator.hasNext()) {
				Element roleElement = (Element) rolesIdsIterator.next();
				String id = roleElement.getAttributeValue("role-id");
				userRoles.addToList(Roles.getInstance().getById(id));
			}
		}

		return userRoles;
	}

	public static String getPermissionType(Element request) throws PssInternalException {
		return XMLUtility.getChildTextMandatory(request, "permission-type");
	}

}
