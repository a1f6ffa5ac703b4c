/*
 * Collects the SAP system number as the single field db2-sap-system-number, always enabled, with
 * an empty default.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2SapSystemNumber extends CollectionEntryDetectOneField
{
    public EntryDb2SapSystemNumber ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-sap-system-number";
    }

    @Override
    protected boolean isEnabled ( ) throws PssInternalException
    {
        return true;
    }

    @Override
    protected void handleDefaults ( ) throws PssInternalException
    {
        // When install-sap-inter-point is true, EntryDb2SapSyntax requires this value to be an
        // integer, so the empty default has to be replaced.
        getDefaults().setDefaultValue(getRequiredField(), "");
    }

}
