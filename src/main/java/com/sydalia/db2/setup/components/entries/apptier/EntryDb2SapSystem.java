/*
 * Collects the SAP system name as the single field db2-sap-system-name, always enabled, with an
 * empty default.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2SapSystem extends CollectionEntryDetectOneField
{
    public EntryDb2SapSystem ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-sap-system-name";
    }

    @Override
    protected boolean isEnabled ( ) throws PssInternalException
    {
        return true;
    }

    @Override
    protected void handleDefaults ( ) throws PssInternalException
    {
        // Starts empty; EntryDb2SapSystemFix later converts whatever value is entered to upper
        // case.
        getDefaults().setDefaultValue(getRequiredField(), "");
    }

}
