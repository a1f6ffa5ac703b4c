/*
 * Binds the generic focal dependencies entry to the Sybase focal installation type; all behaviour
 * comes from the parent, which receives that type through its constructor.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class EntrySybaseFocalDependencies extends EntryFocalDependencies
{
	public EntrySybaseFocalDependencies(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductSybase.TYPE_FOCAL);
	}
}
