package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The entry handles the web instrumentation http port. It keeps the user's selection.
 */
public class EntryWebInstrumentationHttpPort extends CollectionEntryDetectOneField
{
    /**
     * Create the entry.
     * @param setupProcess the setup process.
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebInstrumentationHttpPort(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-instrumentation-http-port";
    }

    /**
     * Edits are always allowed, so a user's port replaces any detected value.
     */
    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true; // must always enable the override.
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // Requires a SetupProcessIndepthFocal. Without focal permission the entry is disabled,
        // whatever the base checks say.
        if (!EntryFocalPermissionsCheck.checkFocalPermission((SetupProcessIndepthFocal) getSetupProcess(), false))
        {
            return false;
        }
        return super.isEnabled();
    }
}
