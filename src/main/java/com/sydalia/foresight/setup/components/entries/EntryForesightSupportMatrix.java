/*
 * Adapts the framework's optional server support-matrix check to Foresight. The constructor passes
 * "install-foresight" as the flag, and the two overrides supply the focal component type and the
 * server parameter name that the base class works with.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryForesightSupportMatrix extends EntrySupportMatrixForServerParameterOptional {

	public EntryForesightSupportMatrix(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, "install-foresight");
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		return RegisteredProductForesight.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException {
		// This name must match the one used by ProductSetupHandlerForesight and
		// EntryForesightServer, or the check would read a different parameter.
		return "foresight-server-machine-name";
	}
}
