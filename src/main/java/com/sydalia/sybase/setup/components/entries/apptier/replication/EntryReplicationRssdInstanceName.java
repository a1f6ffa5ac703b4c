/*
 * Single-field entry for the RSSD instance name. EntryReplicationDetectDb fills this parameter
 * either from its script result or with a placeholder.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryReplicationRssdInstanceName extends CollectionEntryDetectOneField
{
    
    public EntryReplicationRssdInstanceName(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sybase-replication-server-rssd-instance";
    }

    /**
     * The value is read from the stored parameter rather than taken from the base class, so this
     * entry returns whatever the detection step stored.
     */
    @Override
    protected String getValue() throws PssInternalException
    {
        return getParameters().getParameterValue(getRequiredField(), true);
    }
}
