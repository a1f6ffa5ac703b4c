/*
 * Support-matrix entry for the focal installation type. It gives
 * EntrySupportMatrixForServerParameter the TYPE_FOCAL component type and the name of the parameter
 * that holds the server to check. All the checking itself is inherited from that base class.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryI3fpSupportMatrix extends EntrySupportMatrixForServerParameter {

	public EntryI3fpSupportMatrix(SetupProcess process) throws PssInternalException {
		super(process);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		return RegisteredProductInfrastructure.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException {
		// This is the same parameter that EntryFrameworkSyntax requires to be non-empty.
		return "i3fp-server-machine-name";
	}

}
