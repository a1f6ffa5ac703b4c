/*
 * Collects the web-instrumentation-https-enabled flag as a single detected field. It defaults to
 * false and can always be edited. It is offered only when the focal permission check passes, and
 * after that the base class decides.
 */
package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The web instrumentation HTTPS enabled
 */
public class EntryWebInstrumentationHttpsEnabled extends CollectionEntryDetectOneField
{
    /**
     * Create the entry.
     * @param setupProcess the setup process
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebInstrumentationHttpsEnabled(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-instrumentation-https-enabled";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The default is always false, unlike the add-on switch, whose default follows the
        // collector installation.
        getDefaults().setDefaultValue("web-instrumentation-https-enabled", false);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        // always allow.
        return true;
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // The cast requires a SetupProcessIndepthFocal. Without focal permission the field is
        // disabled before the base enable rules are consulted.
        if (!EntryFocalPermissionsCheck.checkFocalPermission((SetupProcessIndepthFocal) getSetupProcess(), false))
        {
            return false;
        }
        return super.isEnabled();
    }
}
