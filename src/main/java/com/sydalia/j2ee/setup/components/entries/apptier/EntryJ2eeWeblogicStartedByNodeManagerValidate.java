/*
 * Checks at syntax priority that j2ee-weblogic-started-by-node-manager holds a boolean value.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeWeblogicStartedByNodeManagerValidate extends CollectionEntryNoResponse
{
    public EntryJ2eeWeblogicStartedByNodeManagerValidate(SetupProcess process) throws PssInternalException
    {
        super(process);
                
        addScope("j2ee-weblogic-started-by-node-manager");
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        // Runs at the SYNTAX priority level of the entry collection.
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // The value, whose default EntryJ2eeWeblogicStartedByNodeManager writes as true or false,
        // must parse as a boolean.
        getParameters().validateBoolean("j2ee-weblogic-started-by-node-manager",true);
    }

    
}
