/*
 * Binds the generic focal dependencies entry to the J2EE focal installation type. The constructor
 * only forwards the setup process and that type, so all dependency handling lives in the parent.
 */
package com.sydalia.j2ee.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeFocalDependencies extends EntryFocalDependencies
{

	public EntryJ2eeFocalDependencies(SetupProcess a_setupProcess) throws PssInternalException
	{
		super(a_setupProcess, RegisteredProductJ2ee.TYPE_FOCAL);
	}
}
