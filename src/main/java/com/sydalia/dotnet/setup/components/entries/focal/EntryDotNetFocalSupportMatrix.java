/*
 * Applies the server-parameter support-matrix check to the .NET focal installation type. The two
 * overrides tell the base class which component type to check and which parameter names the target
 * machine.
 */
package com.sydalia.dotnet.setup.components.entries.focal;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetFocalSupportMatrix extends EntrySupportMatrixForServerParameter
{
	public EntryDotNetFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductDotNet.TYPE_FOCAL;
	}

	/**
	 * The value of this parameter identifies the focal server that the support matrix is checked
	 * against.
	 */
	@Override
	public String getServerParameterName() throws PssInternalException
	{
		return "focal-server-machine-name";
	}
}
