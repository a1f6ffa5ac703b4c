package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;

import java.util.LinkedList;

/**
 * Builds permissions (type and operation pairs) from the loaded permission definitions.
 */
public class PermissionsFactory {
	/**
	 * Both values are looked up strictly, and the pair must be a valid combination.
	 */
	public static Permission produce(String permissionType, String permissionOperation) throws PssInternalException {
		PermissionType type = PermissionTypes.getPermissionByValue(permissionType);
		PermissionOperation operation = PermissionOperations.getOperationByValue(permissionOperation);
		Permission permission = new Permission(type, operation);
		permission.verifyPermission();
		return permission;
	}

	/**
	 * Full control of a type stands for every other operation that can be combined with it.
	 */
	public static LinkedList<Permission> getFullControlDependencies(PermissionType permissionType) throws PssInternalException {
		LinkedList<Permission> dependencies = new LinkedList<Permission>();
		for (PermissionOperation operation : PermissionOperations.getInstance().getListForPermissionType(permissionType)) {
			if (!operation.equals(PermissionOperations.FULL_CONTROL)) {
				dependencies.add(new Permission(permissionType, operation));
			}
		}
		return dependencies;
	}

	/**
	 * Every valid type and operation pair, type by type.
	 */
	public static LinkedList<Permission> getAllPermissions() throws PssInternalException {
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		for (PermissionType type : PermissionTypes.getInstance().getList()) {
			for (PermissionOperation operation : PermissionOperations.getInstance().getListForPermissionType(type)) {
				permissions.add(new Permission(type, operation));
			}
		}
		return permissions;
	}
}
