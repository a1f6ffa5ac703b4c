/*
 * Entry points for the local permission cache: saveResult writes a result file through
 * PermissionsCacheFile, and getResult reads one back, turning a cached denial of a mandatory check
 * into an exception. Both use the relative directory infra/roles/cache, resolved against the
 * working directory.
 */
package com.sydalia.shared.util.roles.core.cache;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

//local file cache of permission check results
public class PermissionsCacheManager {
	public static final String LOCAL_ROLES_DIRECTORY = "infra/roles/"; //$NON-NLS-1$
	public static final String PERMISSIONS_CACHE_DIRECTORY = LOCAL_ROLES_DIRECTORY + "cache"; //$NON-NLS-1$

//	stores a permission check result in the local cache
	public static void saveResult(String userId,
			String resourceType, String resourceId, String permissionType, 
			String permissionOperation, boolean mandatory, boolean complete,
			boolean result, Integer proxyId) throws PssInternalException {
		createCacheDirectory();
		PermissionsCacheFile cacheFile = new PermissionsCacheFile(userId, resourceType, resourceId, 
				permissionType, permissionOperation, mandatory, complete, result, proxyId);
		cacheFile.save();
	}
	
//	creates the directory if it doesn't exist
	private static void createCacheDirectory() throws PssInternalException {
		File cacheDirectory = new File(PERMISSIONS_CACHE_DIRECTORY);
		if (cacheDirectory.exists() && cacheDirectory.isDirectory()) {
			return;
		}
		if (!cacheDirectory.mkdirs()) {
			throw new InfraException(null, "failed creating permissions cache directory"); //$NON-NLS-1$
		}
	}

	public static boolean getResult(String userId,
			String resourceType, String resourceId, String permissionType, 
			String permissionOperation, boolean mandatory, boolean complete,
			PssInternalException originalException, Integer proxyId) throws PssInternalException {
		// The null result marks a lookup; loadResult rethrows originalException when there is no
		// usable file.
		boolean permitted = new PermissionsCacheFile(userId, resourceType, resourceId,
				permissionType, permissionOperation, mandatory, complete, null, proxyId).loadResult(originalException);
		// A cached denial is returned as false for optional checks but raised as error 17859 for
		// mandatory ones.
		if (mandatory && !permitted) {
			InfraException e = new InfraException(null,  "you do not have permission to perform this operation."); //$NON-NLS-1$
			e.setErrorNumber(17859);
			throw e; 
		}
		return permitted;
	}
}
