/*
 * Single-field entry bound to the replication server instance name parameter.
 * EntryReplicationDetectDb reads this parameter for its script and later passes it to
 * setInstanceName. Unlike the user and path entries, this one returns false from
 * isAllowEditChange.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationInstanceNameSuffix extends CollectionEntryDetectOneField
{
    public EntryReplicationInstanceNameSuffix(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
       return "sybase-replication-server-instance-name";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {

       return false;
    }
}
