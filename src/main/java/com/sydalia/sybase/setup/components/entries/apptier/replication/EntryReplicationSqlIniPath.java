/*
 * Single-field entry for the replication server SQL ini path. EntryReplicationDetectDb passes it
 * to its verify script as the interface file, "rs-interface-file". isAllowEditChange returns true
 * for this field.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationSqlIniPath extends CollectionEntryDetectOneField
{

    public EntryReplicationSqlIniPath(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sybase-replication-server-sql-ini-path";
    }
    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
