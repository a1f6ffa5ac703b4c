/*
 * Collects the SAP default application server name as the single field
 * db2-sap-default-application-server. The field is always enabled and starts from an empty
 * default.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2SapApplicationServer extends CollectionEntryDetectOneField
{
    public EntryDb2SapApplicationServer ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-sap-default-application-server";
    }

    /**
     * @throws PssInternalException
     */
    @Override
    protected void handleDefaults ( ) throws PssInternalException
    {
        // An empty default leaves the value to the user. When install-sap-inter-point is true,
        // EntryDb2SapSyntax checks that this field is not empty.
        getDefaults().setDefaultValue(getRequiredField(), "");
    }

    @Override
    protected boolean isEnabled ( ) throws PssInternalException
    {
        // Enabled regardless of install-sap-inter-point; only the SAP syntax and verify entries
        // look at that flag.
        return true;
    }
}
