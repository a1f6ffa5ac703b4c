/*
 * Connects the J2EE focal component to the support-matrix check that is driven by a server
 * parameter. The parent asks this subclass for an installation type and for the name of the
 * parameter holding the target machine, and the two overrides return fixed answers.
 */
package com.sydalia.j2ee.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeFocalSupportMatrix extends EntrySupportMatrixForServerParameter
{

	public EntryJ2eeFocalSupportMatrix(SetupProcess a_setupProcess) throws PssInternalException
	{
		super(a_setupProcess);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductJ2ee.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException
	{
		// The parent receives this string exactly as written, so it has to equal the parameter key
		// character for character.
		return "focal-server-machine-name";
	}
}
