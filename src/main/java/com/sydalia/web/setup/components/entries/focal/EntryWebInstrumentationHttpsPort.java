/*
 * Collects the web-instrumentation-https-port value as a single detected field that stays
 * editable. It is offered only when the focal permission check passes. This class sets no default
 * for the port.
 */
package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The web instrumentation https port. It keeps the user's selection.
 */
public class EntryWebInstrumentationHttpsPort extends CollectionEntryDetectOneField
{
    /**
     * Create entry
     * @param setupProcess the setup process.
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebInstrumentationHttpsPort(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-instrumentation-https-port";
    }

    /**
     * Returning true keeps the port editable on every run, including runs where a value is already
     * present.
     */
    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        // always allow.
        return true;
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // The cast requires a SetupProcessIndepthFocal. Without focal permission the port field is
        // disabled and super.isEnabled is not consulted.
        if (!EntryFocalPermissionsCheck.checkFocalPermission((SetupProcessIndepthFocal) getSetupProcess(), false))
        {
            return false;
        }
        return super.isEnabled();
    }
}
