/*
 * Integration entry for "install-alerts-customized". Its default is always false rather than the
 * focal-installed flag, but it is still enabled only when focal is installed on the proxy.
 */
package com.sydalia.alerts.setup.components.entries.apptier;

import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegration;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsAppTierCustomized extends EntryAlertsIntegration {

    public EntryAlertsAppTierCustomized(SetupProcess process) throws PssInternalException {
        super(process);
    }

    @Override
    protected String getIntegrationParameterName() {
        return "install-alerts-customized";
    }

    @Override
    protected void handleDefaults()
        throws PssInternalException {
        // This replaces the base default, so the parameter stays false unless it is set
        // explicitly, even when focal is installed.
        getDefaults().setDefaultValue(getIntegrationParameterName(),false);
    }
}
