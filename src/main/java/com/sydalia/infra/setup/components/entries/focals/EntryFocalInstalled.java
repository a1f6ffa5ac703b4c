/*
 * Uninstall-time dependency check that fails unless the focal product of the current in-depth
 * focal process has a recorded focal installation on the process proxy. It runs at dependency
 * priority, collects no response and needs the detected proxy id in scope. The process must be a
 * SetupProcessIndepthFocal, or the cast in execute throws ClassCastException.
 */
package com.sydalia.infra.setup.components.entries.focals;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryFocalInstalled extends CollectionEntryNoResponse {

	public EntryFocalInstalled(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("detected-proxy-id");
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		// Only uninstall runs this check; every other mode returns false and the entry is skipped.
		if (mode instanceof SetupModeUninstall) {
			return true;
		}
		return false;
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.DEPENDENCIES;
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessIndepthFocal process = (SetupProcessIndepthFocal)getSetupProcess();
		ProductCode productCode = process.getFocalProductCode();
		// A row found for this product with the FOCAL installation code means the focal is
		// present, so the check returns without error.
		DbInstallation dbInstallation = DbInstallation.loadByProductAndType(process.getProxy(), productCode, InstallationCode.FOCAL, false, false);
		if (dbInstallation != null) {
			return;
		}
		// With no row, the error carries number 17591 and the product code under "product", so the
		// report can name the missing focal.
		InfraException e = new InfraException(null, "focal not installed");
		e.setErrorNumber(17591);
		e.setParameter("product", productCode);
		throw e;
	}
}
