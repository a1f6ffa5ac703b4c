/*
 * Single-field entry for the replication server port parameter. EntryReplicationDetectDb passes it
 * as "rs-port" to the instance verify script.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationPort extends CollectionEntryDetectOneField
{
    public EntryReplicationPort(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sybase-replication-server-port";
    }
}
