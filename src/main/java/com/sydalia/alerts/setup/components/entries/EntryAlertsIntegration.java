/*
 * Base for setup entries that detect one parameter whose name the subclass supplies. The entry is
 * enabled only when the focal alerts installation type is installed on the process's proxy, and
 * its default is that same installed flag. Editing is always allowed.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public abstract class EntryAlertsIntegration extends CollectionEntryDetectOneField  {

    protected abstract String getIntegrationParameterName();

    public EntryAlertsIntegration(SetupProcess process) throws PssInternalException {
        super(process);
        // The detected proxy id is in scope because isEnabled and handleDefaults both read the
        // process's proxy.
        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField()
        throws PssInternalException {
        return getIntegrationParameterName();
    }

    @Override
    protected boolean isAllowEditChange()
        throws PssInternalException {
        return true;
    }

    @Override
    protected void handleDefaults()
        throws PssInternalException {
        // The default is true when focal is installed on the proxy and false otherwise; the
        // customized subclass overrides this with a fixed false.
        getDefaults().setDefaultValue(getIntegrationParameterName(),
            RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy()));
    }

    @Override
    protected boolean isEnabled()
        throws PssInternalException {
        return RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy());
    }
}
