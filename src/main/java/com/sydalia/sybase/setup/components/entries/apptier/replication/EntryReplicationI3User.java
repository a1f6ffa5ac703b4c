/*
 * Single-field entry for the replication server i3 user parameter. EntryReplicationDetectDb sends
 * this value to its verify script as "rs-user". isAllowEditChange returns true for this field.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationI3User extends CollectionEntryDetectOneField
{
    public EntryReplicationI3User(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sybase-replication-server-i3-user";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
