/*
 * Fills the two hooks of EntrySupportMatrixForServerParameter: the component type to check, here
 * the SAP collector type, and the parameter that names the server.
 */
package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Support-matrix check for the SAP collector component. The focal process places it on the
 * focal-server-machine-name server.
 */
public class EntrySapCollectorSupportMatrix extends EntrySupportMatrixForServerParameter {
	/**
	 * Uses the one-argument constructor. Unlike the PW support-matrix entry, it passes no install
	 * switch parameter such as "install-pw".
	 */
	public EntrySapCollectorSupportMatrix(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		return RegisteredProductSap.TYPE_COLLECTOR;
	}

	/**
	 * This is the same key the SAP focal check returns. The collector is therefore checked against
	 * the machine chosen for the focal, which matches the focal package set that ships the
	 * collector archive.
	 */
	@Override
	public String getServerParameterName() throws PssInternalException {
		return "focal-server-machine-name";
	}
}
