/*
 * Points the support-matrix check at the Sybase focal installation type and tells it which setup
 * parameter holds the server to check.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class EntrySybaseFocalSupportMatrix extends EntrySupportMatrixForServerParameter
{
	public EntrySybaseFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductSybase.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException
	{
		// Must match the parameter name read by the focal drivers entry, so both look at the same
		// focal server machine.
		return "focal-server-machine-name";
	}
}
