package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * DB2 listen port syntax check see {@link EntryDb2Port}
 */
public class EntryDb2PortSyntax extends CollectionEntryNoResponse
{
    /**
     * Constructor
     * @throws PssInternalException
     */
    public EntryDb2PortSyntax ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
        // The check runs on the port whether it was detected or typed in.
        addScope("db2-port");
    }

    /**
     * Validates that the port is a valid port number.
     * @throws PssInternalException
     */
    @Override
    protected void execute ( ) throws PssInternalException
    {
        // Values that are not a valid port number are rejected.
        getParameters().validatePort("db2-port", true);
    }

    @Override
    protected CollectionEntryPriority getPriority ( ) throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }
}
