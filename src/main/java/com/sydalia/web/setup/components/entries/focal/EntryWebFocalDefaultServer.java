package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * This class handles the default server.
 */
public class EntryWebFocalDefaultServer extends EntryFocalDefaultServer
{
    /**
     * Create entry.
     * @param setupProcess the setup process
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
    {
        // Uses the base default-server logic for the web focal type. The client collector entry
        // follows this focal's server when the focal is installed.
        super(setupProcess, RegisteredProductWeb.TYPE_FOCAL);
    }
}
