/*
 * Collects the install-pw flag through the one-field detector base; handleDefaults sets its
 * default to true, and isAllowEditChange returns true.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwInstall extends CollectionEntryDetectOneField
{
    public EntryPwInstall(SetupProcess p_System) throws PssInternalException
    {
        super(p_System);
    }

    protected String getRequiredField() throws PssInternalException
    {
        // Most other PW entries here read install-pw to decide scope, mandatory state, defaults or
        // verification.
        return "install-pw";
    }

    protected void handleDefaults() throws PssInternalException
    {
        getDefaults().setDefaultValue(getRequiredField(), true);
    }

    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
