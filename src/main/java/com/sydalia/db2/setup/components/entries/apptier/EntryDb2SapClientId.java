/*
 * Collects the SAP client id as the single field db2-sap-client-id, always enabled, with an empty
 * default.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2SapClientId extends CollectionEntryDetectOneField
{
    public EntryDb2SapClientId ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-sap-client-id";
    }

    @Override
    protected boolean isEnabled ( ) throws PssInternalException
    {
        // Enabled whether or not the SAP inter point is installed.
        return true;
    }

    @Override
    protected void handleDefaults ( ) throws PssInternalException
    {
        // When install-sap-inter-point is true, EntryDb2SapSyntax validates this value as an
        // integer, so the empty default must be replaced.
        getDefaults().setDefaultValue(getRequiredField(), "");
    }

}
