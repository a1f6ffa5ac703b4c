/*
 * Single-field entry for the instance server machine name. EntryReplicationDetectDb sends this
 * value to its verify script as the replication server host, "rs-host".
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationInstanceServer extends CollectionEntryDetectOneField
{
    public EntryReplicationInstanceServer(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "instance-server-machine-name";
    }

}
