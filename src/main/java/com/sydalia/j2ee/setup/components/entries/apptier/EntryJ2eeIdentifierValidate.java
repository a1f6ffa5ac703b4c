/*
 * Validation entry that produces no response and only checks that the instance identifier is not
 * empty.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p>Title: EntryJ2eeIdentifierValidate</p>
 */
public class EntryJ2eeIdentifierValidate extends CollectionEntryNoResponse
{
    /**
     * @param setupProcess
     * @throws PssInternalException 
     */
    public EntryJ2eeIdentifierValidate(SetupProcess setupProcess)
                        throws PssInternalException
    {
        super(setupProcess);
        // The scope holds the one parameter that execute validates.
        addScope("instance-identifier");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // This not-empty check on instance-identifier is the entry's only action.
        getParameters().validateNotEmpty("instance-identifier",
                                         true);
    }
}
