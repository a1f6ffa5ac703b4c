/*
 * Checks that the logged-in user may administer installs for the technology of the focal product
 * being set up. execute runs in every mode but checks only outside GUI mode, and there it enforces
 * by throwing. The static checkFocalPermission serves other callers as well: it either tests the
 * permission and returns the answer, or enforces it. It needs "login-user-id" in scope and an
 * in-depth focal process.
 */
package com.sydalia.infra.setup.components.entries.focals;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryFocalPermissionsCheck  extends CollectionEntryVerifierNoResponse {

	public EntryFocalPermissionsCheck(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("login-user-id");
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		return true;
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessIndepthFocal process = (SetupProcessIndepthFocal)getSetupProcess();
		// In GUI mode this entry checks nothing; otherwise a missing permission throws from
		// checkFocalPermission.
		if (! process.isGuiMode()) {
			checkFocalPermission(process, true);
		}
	}
	
	
	/**
	 * The resource is the technology looked up by the focal product's technology code, and the
	 * permission is ADMINISTRATE_INSTALL. With throwException false, the result of hasPermission
	 * is returned; with true, verifyPermission is left to throw on denial, so reaching the return
	 * means the user is permitted.
	 */
	public static boolean checkFocalPermission(SetupProcessIndepthFocal process, boolean throwException) throws PssInternalException	{
		String userId = process.getParameters().getParameterValue("login-user-id", true);
	 	User userAdmin = Users.getInstance().loadUserById(userId);
	 	if (! throwException) {
	 		return userAdmin.hasPermission(ResourceTypeTechnology.getInstance().getResourceById(process.getFocalProductCode().getTechnologyCode()), UserPermissionsManager.ADMINISTRATE_INSTALL);	
	 	} else {
	 		userAdmin.verifyPermission(ResourceTypeTechnology.getInstance().getResourceById(process.getFocalProductCode().getTechnologyCode()), UserPermissionsManager.ADMINISTRATE_INSTALL);
	 		return true;
	 	}
	}

}
