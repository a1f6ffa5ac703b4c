/*
 * Feeds the force-advanced-for-focal entry the focal default server name. It asks the Sybase
 * default-server entry in the same entry collection, so a server that fails Sybase verification
 * counts as having no default.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.CollectionEntryForceAdvancedForFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySybaseForceAdvancedForFocal extends CollectionEntryForceAdvancedForFocal
{
	public EntrySybaseForceAdvancedForFocal(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getFocalDefaultServerName() throws PssInternalException
	{
		return getEntries().getFirstEntryByClass(EntrySybaseFocalDefaultServer.class).getDefaultServerName();
	}
}
