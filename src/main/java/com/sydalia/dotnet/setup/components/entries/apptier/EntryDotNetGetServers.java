/*
 * Reuses the shared server-listing entry, parameterised with the .NET collector installation type.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetGetServers extends EntryGetServers {

    public EntryDotNetGetServers(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess, RegisteredProductDotNet.TYPE_COLLECTOR);
    }

}
