/*
 * Applies a license file named by the license-file argument and then pushes the changed cache to
 * main. doWork first confirms it runs on the main server, then checks isI3fpUp and stops with an
 * error if the service is down. It wraps any internal failure from the apply step in one "failed
 * applying license" exception. The static applyLicense can be called by other code on its own.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.license.core.actions.apply.LicenseApplier;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverApplyLicense extends ScriptDriver {
	
	private static final String ARGUMENT_LICENSE_FILE = "license-file";
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException {
		// Callers need the administrate-execute permission to run this driver.
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	@Override
	public void doWork() throws PssInternalException {
		// This runs before the try block, so its failure is not wrapped in the apply-license
		// error.
		MainInformation.verifyMainServer();
		String fileName = getArguments().getArgument(ARGUMENT_LICENSE_FILE, true);
		try {
			if(!isI3fpUp()) {
				throw new InfraException(null, "cannot apply license, please verify Precise FocalPoint is running.");
			}
			applyLicense(fileName);
		}
		catch (PssInternalException e) {
			throw new InfraException(e, "failed applying license.");
		}
	}

	/**
	 * Applies the license file and sends the changed cache to main.
	 */
	public static void applyLicense(String fileName) throws PssInternalException {
		LicenseApplier licenseApplier = new LicenseApplier();
		licenseApplier.applyLicense(fileName);
		// The cache is sent only after applyLicense returns without throwing, so a failed apply
		// never reaches this push.
		CacheManager.sendToMain();
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		// license-file is registered before the base arguments so getArgument can find it in
		// doWork.
		getArguments().addValidArgument(ARGUMENT_LICENSE_FILE);
		super.addValidArguments();
	}

}
