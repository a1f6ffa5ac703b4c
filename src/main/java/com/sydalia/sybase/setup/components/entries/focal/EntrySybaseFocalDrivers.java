/*
 * A collection entry with no response that checks the Sybase setup on the focal server machine
 * named in the setup parameters. A failed verification script ends the step by throwing rather
 * than by returning a value.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.entries.focal.verifiers.VerifySybaseFocal;

public class EntrySybaseFocalDrivers extends CollectionEntryNoResponse
{
	public EntrySybaseFocalDrivers(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		// Declares the parameter names this entry is scoped to; execute reads the server machine
		// name from the second one.
		addScope("detected-proxy-id");		
		addScope("focal-server-machine-name");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		String serverName = getSetupProcess().getParameters().getParameterValue("focal-server-machine-name", true);
		
		VerifySybaseFocal verification = new VerifySybaseFocal(getSetupProcess(), serverName);
		
		//throws exception if error, no need to return value as it is no response
		verification.verify(false);		
	}
}
