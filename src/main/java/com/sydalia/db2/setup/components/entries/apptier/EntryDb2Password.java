/*
 * Collects the encrypted DB2 password as the single field db2-encrypted-password, and lets the
 * user edit the value.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2Password extends CollectionEntryDetectOneField
{

    public EntryDb2Password ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-encrypted-password";
    }

    @Override
    protected boolean isAllowEditChange ( ) throws PssInternalException
    {
        // Returning true keeps the collected password editable, as EntryDb2Port does for the port.
        return true;
    }
}
