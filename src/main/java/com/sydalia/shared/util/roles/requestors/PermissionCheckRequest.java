/*
 * Answers whether a user holds a given permission on a resource. In the main JVM it calls the
 * local check directly. Elsewhere it builds an XML data element, tags it with the requesting
 * product and sends a "check-user-permission" request to the roles service; each answer received
 * is stored in PermissionsCacheManager. If the request fails with the permission-denied error
 * number, a false result is cached and the exception is rethrown. Any other failure is answered by
 * the cache lookup, which is given the exception.
 */
package com.sydalia.shared.util.roles.requestors;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.requests.users.RequestCheckUserPermission;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.cache.PermissionsCacheManager;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;

import org.jdom.Element;

public class PermissionCheckRequest extends RolesRequestor {

	/**
	 * Error number that marks an explicit denial from the roles side. The catch block below caches
	 * false and rethrows for this number, and falls back to the cache for every other number.
	 */
	public static final int PERMISSION_DENIED_ERROR_CODE = 17859;

	/**
	* send check request to roles on product
	**/
	public boolean checkPermissionOnTechnologySpecificProxy(String userId, ResourceTechnology resource, String permissionType, String permissionOperation, boolean mandatory, boolean complete, int proxyId) throws PssInternalException{
		// Fixes the resource type to "TECHNOLOGY" and boxes the proxy id so a proxy-id element is
		// sent. The public overload below passes null instead, which leaves that element out.
		return checkPermission(userId,"TECHNOLOGY", resource.getKeyValue(),permissionType,permissionOperation,mandatory,complete,Integer.valueOf(proxyId));
	}

	/**
	* xml communication
	**/
	public boolean checkPermission(String userId, String resourceType, String resourceId, String permissionType, String permissionOperation, boolean mandatory, boolean complete) throws PssInternalException{
		return checkPermission(userId,resourceType, resourceId,permissionType,permissionOperation,mandatory,complete, null);
	}


	/**
	* xml communication
	**/
	private boolean checkPermission(String userId, String resourceType, String resourceId, String permissionType, String permissionOperation, boolean mandatory, boolean complete, Integer proxyId) throws PssInternalException{
		// apply quick mode
		if(MainThread.isMainJvm()){
			// The main JVM answers locally, so the XML building, the remote call and the cache
			// update below are all skipped.
			return RequestCheckUserPermission.runLocally(userId,resourceType, resourceId,permissionType,permissionOperation,mandatory,complete, proxyId);
		}

		Element data = getRequestData(userId, resourceType, resourceId, permissionType, permissionOperation, mandatory, complete, proxyId);
		String clientProduct = PreciseServer.getAnyRegisteredProduct();
		// Fallback so the request-source element always carries text.
		if(clientProduct==null) clientProduct = "unknown";
		data.addContent(new Element("request-source").setText(clientProduct));

		try {
			// Routes to the installation-specific alias, "/product_n_code/" plus the product code,
			// "/" and the installation code. When the caller is on the main thread, the next line
			// replaces it with "/main".
			String alias = "/product_n_code/"+(new ProductCodeInfrastructure()).getCode()+ "/" +(new InstallationCodeFocal()).getCode();
			if(MainThread.isMainThread()) alias = "/main";
			Element response = sendRolesRequest("check-user-permission",data, alias);
			// A missing has-permission element gives null, and parseBoolean(null) is false. Any
			// text other than "true" (ignoring case) is also false, so such replies count as
			// denied.
			boolean hasPermission = Boolean.parseBoolean(response.getChildText("has-permission"));
			// Both true and false answers are cached, so a later failed request can still be
			// answered from getResult.
			PermissionsCacheManager.saveResult( userId, resourceType, resourceId, permissionType, permissionOperation, mandatory, complete, hasPermission,proxyId);
			return hasPermission;
		} catch(PssInternalException e){
			int errorNumber = e.getErrorNumber();
			if(errorNumber==PERMISSION_DENIED_ERROR_CODE) {
				PermissionsCacheManager.saveResult( userId, resourceType, resourceId, permissionType, permissionOperation, mandatory, complete, false,proxyId);
				throw e;
			} else {
				// Errors other than a denial return whatever the cache manager decides from its
				// stored results and the exception.
				return PermissionsCacheManager.getResult( userId, resourceType, resourceId, permissionType, permissionOperation, mandatory, complete,e,proxyId);
			}
		}
	}

	/**
	* simple xml request
	**/
	public static Element getRequestData(String userId, String resourceType, String resourceId, String permissionType, String permissionOperation, boolean mandatory, boolean complete, Integer proxyId){
		Element data = new Element(REQUEST_DATA);
		data.addContent(new Element("user-id").setText(userId));
		data.addContent(new Element("resource-type").setText(resourceType));
		data.addContent(new Element("resource-id").setText(resourceId));
		data.addContent(new Element("permission-type").setText(permissionType));
		data.addContent(new Element("permission-operation").setText(permissionOperation));
		data.addContent(new Element("mandatory").setText(Boolean.toString(mandatory)));
		data.addContent(new Element("complete").setText(Boolean.toString(complete)));
		// The proxy-id element appears only when a proxy was given. The non-proxy overload passes
		// null, so its request has one element fewer.
		if(proxyId!=null) data.addContent(new Element("proxy-id").setText(proxyId.toString()));
		
		return data;
	}

}
