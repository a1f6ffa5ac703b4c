/*
 * Verifies that the logged-in user may run this setup, in every mode. Install requires
 * ADMINISTRATE_INSTALL on the instance technology, then add permission for any missing environment
 * or app tier, then ADMINISTRATE_INSTALL on an existing environment; other modes require
 * ADMINISTRATE_INSTALL on the existing database instance.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryTierPermissionsCheck extends CollectionEntryVerifierNoResponse {
	public EntryTierPermissionsCheck(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
        addScope("detected-proxy-id");
		addScope("login-user-id");
		addScope("environment-name");
		addScope("apptier-name");
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		// True for every mode, so no mode skips the check.
		return true;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		Parameters  parameters = getParameters();
		
		// verifyExists is true, so the user id must already be collected.
		int loginUserId = parameters.getParameterValueAsInteger("login-user-id", /*verifyExists*/true);
		User loginUser = Users.getInstance().loadUserById(loginUserId);
		
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		// An install has no instance yet, so rights are checked on the technology and target
		// environment; other modes read getDbInstance, which must then be non-null.
		if (process.getMode() instanceof SetupModeInstall) {			
			loginUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL,
					ResourceTypeTechnology.getInstance().getResourceById(process.getInstanceTechnology()));
			
			verifyPermittedInstallOnEnvironmentAndApptier(loginUser);
		}
		else {
			int instanceId = process.getDbInstance().getId();
			
			// check user permitted to install on above instance.
			loginUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL,
					ResourceTypeInstance.getInstance().getResourceById(instanceId));	
		}		
	}
	
	private void verifyPermittedInstallOnEnvironmentAndApptier(User loginUser) throws PssInternalException {		
		String environmentName = getParameters().getParameterValue("environment-name", /*verifyExists*/true);
		String apptierName = getParameters().getParameterValue("apptier-name", /*verifyExists*/true);
		// verifyFound is false: an unknown environment name gives null, treated below as an
		// environment to add.
		DbEnvironment environment = DbEnvironment.loadByName(environmentName, /*verifyFound*/false);
		
		DbAppTier apptier = null;
		
		// Without an environment there is no tier to look up, so apptier stays null.
		if (environment != null) {
			apptier = DbAppTier.loadByEnvironmentAndName(environment, apptierName, /*verifyFound*/false);
		}
		
		// check if add environment/apptier is permitted.
		if (!isPermittedEnvironmentAppTierAdd(loginUser, environment, apptier)) {
			InfraException exp = new InfraException(null, "cannot add/remove env/apptier");
			exp.setErrorNumber(17656);
			throw exp;
		}
		
		// check admin per environment.
		if (environment != null) {
			// Only an existing environment has an id to check; a new one relies on the add check
			// above.
			loginUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL,
					ResourceTypeEnvironment.getInstance().getResourceById(environment.getId()));
		}
	}
	
	/**
	 * Cases: no environment needs ADMINISTRATE_EXECUTE on technology resource IN; an existing
	 * environment without the tier needs ADMINISTRATE_EXECUTE on that environment; when both exist
	 * nothing is added and the result is true. hasPermission yields a boolean rather than
	 * throwing, so the caller raises error 17656 itself.
	 */
	private boolean isPermittedEnvironmentAppTierAdd(User loginUser, DbEnvironment environment, DbAppTier apptier) throws PssInternalException {
		if (environment == null) {
			if (!loginUser.hasPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN")))
			{
				return false;
			}
		}
		else if (apptier == null) {
			if (!loginUser.hasPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeEnvironment.getInstance().getResourceById(environment.getId()))) {
				return false;
			}
		}
		
		return true;
	}
}
