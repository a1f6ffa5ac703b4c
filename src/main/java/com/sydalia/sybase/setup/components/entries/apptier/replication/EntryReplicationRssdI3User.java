/*
 * Single-field entry for the RSSD i3 user, which EntryReplicationVerifyDatabase sends as
 * "rssd-user". isAllowEditChange returns true for this field.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationRssdI3User extends CollectionEntryDetectOneField
{
    public EntryReplicationRssdI3User(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sybase-replication-server-rssd-i3-user";
    }
    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
