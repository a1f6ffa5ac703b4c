/*
 * Supplies the focal default-server setup entry for the J2EE product by handing the J2EE focal
 * installation type to the generic focal default-server entry, which does all the work.
 */
package com.sydalia.j2ee.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeFocalDefaultServer extends EntryFocalDefaultServer
{

	public EntryJ2eeFocalDefaultServer(SetupProcess a_setupProcess) throws PssInternalException
	{
		super(a_setupProcess, RegisteredProductJ2ee.TYPE_FOCAL);
	}

}
