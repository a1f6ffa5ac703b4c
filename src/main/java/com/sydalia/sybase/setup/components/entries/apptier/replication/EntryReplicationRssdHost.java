/*
 * Single-field entry for the RSSD host parameter. EntryReplicationVerifyDatabase scopes this
 * parameter and sends it as "rssd-host" to its RSSD verify script.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationRssdHost extends CollectionEntryDetectOneField
{
    public EntryReplicationRssdHost(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sybase-replication-server-rssd-host";
    }
}
