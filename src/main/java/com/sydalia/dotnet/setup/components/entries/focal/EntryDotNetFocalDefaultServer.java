/*
 * Binds the generic focal default-server entry to the .NET focal installation type; all behaviour
 * is inherited from EntryFocalDefaultServer.
 */
package com.sydalia.dotnet.setup.components.entries.focal;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetFocalDefaultServer extends EntryFocalDefaultServer
{

	public EntryDotNetFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductDotNet.TYPE_FOCAL);
	}

}
