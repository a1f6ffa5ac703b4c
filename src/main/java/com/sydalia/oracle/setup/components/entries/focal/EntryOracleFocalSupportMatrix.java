package com.sydalia.oracle.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The entry provides a support matrix, with a list of all the supported
 * products that can be chosen to be monitored from the focal server.
 */
public class EntryOracleFocalSupportMatrix extends EntrySupportMatrixForServerParameter {

	// ***************************************************
	// ************* Constructors *************
	// ***************************************************

	// ***************************************
	// * Constructs a new entry.
	// *****************************************************************
	public EntryOracleFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	// ***************************************************
	// ************* Implementation of the abstract methods *************
	// ***************************************************

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		// Ties the support matrix to the Oracle focal installation type, the same type the other
		// focal entries pass in.
		return RegisteredProductOracle.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException {
		// The matrix is tied to the server held in this parameter. The string must match that
		// parameter's name exactly.
		return "focal-server-machine-name";
	}

}
