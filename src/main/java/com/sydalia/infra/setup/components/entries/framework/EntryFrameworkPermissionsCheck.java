/*
 * Checks in every setup mode that the user named by "login-user-id" holds ADMINISTRATE_INSTALL on
 * the technology resource type under the fixed identifier "IN". It builds a permission manager for
 * that user id and relies on verifyPermission to throw when the permission is missing; nothing is
 * returned or stored.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

public class EntryFrameworkPermissionsCheck  extends CollectionEntryVerifierNoResponse {

	public EntryFrameworkPermissionsCheck(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("login-user-id");
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		return true;
	}

	@Override
	protected void execute() throws PssInternalException {
	 	String userId = getParameters().getParameterValue("login-user-id", true);
	 	UserPermissionsManager userAdmin = new UserPermissionsManager(userId);
	 	// Unlike the focal check, the technology is fixed here rather than taken from a product
	 	// code, and the permission goes in as a one-element array.
	 	userAdmin.verifyPermission(ResourceTypeTechnology.getInstance(), "IN", new Permission[]{UserPermissionsManager.ADMINISTRATE_INSTALL});
	}

}
