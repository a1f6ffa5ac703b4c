/*
 * Supplies the default focal server name for the Sybase focal installation type. It keeps the name
 * inherited from the parent only when the Sybase verification script succeeds against that server,
 * and otherwise reports no default by returning null.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.entries.focal.verifiers.VerifySybaseFocal;

public class EntrySybaseFocalDefaultServer extends EntryFocalDefaultServer
{
	public EntrySybaseFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductSybase.TYPE_FOCAL);
	}
	
	@Override
	public String getDefaultServerName() throws PssInternalException
	{
		String ret = super.getDefaultServerName();
		
		// A null default skips verification. A failed check also gives null rather than an
		// exception, because verify is called with suppression on.
		if (ret != null)
			if (!verifySybaseClientInstalled(ret))
				ret = null;
		
		return ret;
	}
	
	private boolean verifySybaseClientInstalled(String serverName) throws PssInternalException
	{
		VerifySybaseFocal verification = new VerifySybaseFocal(getSetupProcess(), serverName);
		
		return verification.verify(true);
	}
}
