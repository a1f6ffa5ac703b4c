/*
 * Collects web-instrumentation-server-identification and defaults it to the server that
 * EntryWebCollectorDefaultServer picks. That is the focal's database server name when the focal is
 * installed, and that entry's inherited default otherwise. The field is always editable and is
 * offered only when the focal permission check passes.
 */
package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An entry to read the server identification. It defaults to the client collector default server name.
 */
public class EntryWebInstrumentationServerIdentification extends CollectionEntryDetectOneField
{
    /**
     * Create
     * @param setupProcess the setup process.
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebInstrumentationServerIdentification(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-instrumentation-server-identification";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // Requires an EntryWebCollectorDefaultServer among the process entries, so the
        // identification starts from the same host the collector server field defaults to.
        EntryWebCollectorDefaultServer entry = getEntries().getFirstEntryByClass(EntryWebCollectorDefaultServer.class);
        getDefaults().setDefaultValue("web-instrumentation-server-identification", entry.getDefaultServerName());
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
        // disabled before the base rules run.
        if (!EntryFocalPermissionsCheck.checkFocalPermission((SetupProcessIndepthFocal) getSetupProcess(), false))
        {
            return false;
        }
        return super.isEnabled();
    }
}
