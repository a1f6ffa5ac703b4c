/*
 * Rewrites db2-sap-system-name in upper case. It is an optional entry with no user response that
 * runs at VALUES_BYPASS priority.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Converts the SAP system name to upper case.
 */
public class EntryDb2SapSystemFix extends CollectionEntryNoResponse
{

    public EntryDb2SapSystemFix ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
        addScope("db2-sap-system-name");
    }

    @Override
    protected CollectionEntryPriority getPriority ( ) throws PssInternalException
    {
        return CollectionEntryPriority.VALUES_BYPASS;
    }

    @Override
    protected void execute ( ) throws PssInternalException
    {
        // The value is compared with its upper-case form. If nothing changes, for example "ABC",
        // the method returns without writing, so the parameter and its defaults are left
        // untouched.
        String name = getParameters().getParameterValue("db2-sap-system-name", true);
        String upper = EnhancedString.upper(name);
        if (name.equals(upper))
        {
            return;
        }
        // For "abc", the parameter and its defaults are forced to "ABC".
        setParameterAndForceDefaults("db2-sap-system-name", upper);
    }

    @Override
    protected boolean isMandatory ( ) throws PssInternalException
    {
        // Never mandatory, so an empty or already upper-case name does not block the process.
        return false;
    }

    @Override
    public void setDone ( boolean _done, boolean _simulate )
    {
        // Simulated runs never mark this entry done, so only a real run records completion.
        if (_simulate)
        {
            return;
        }
        super.setDone(_done, _simulate);
    }
}
