/*
 * Detects pw-server-machine-name by copying the value of i3fp-server-machine-name. The constructor
 * adds that field to the scope so it is available when getValue reads it.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwFocalServer extends CollectionEntryDetectOneField
{
    public EntryPwFocalServer(SetupProcess p_System) throws PssInternalException
    {
        super(p_System);
        addScope("i3fp-server-machine-name");
    }

    protected String getRequiredField() throws PssInternalException
    {
        return "pw-server-machine-name";
    }

    protected String getValue() throws PssInternalException
    {
        return getParameters().getParameterValue("i3fp-server-machine-name", true);
    }

    protected boolean isMandatory() throws PssInternalException {
        Boolean installPw = getParameters().getParameterValueAsBoolean("install-pw", false);
        // An unset install-pw counts as false, so the field is required only when install-pw is
        // explicitly true.
        if (installPw == null || !installPw.booleanValue()) {
            return false;
        }
        return true;
    }
}
