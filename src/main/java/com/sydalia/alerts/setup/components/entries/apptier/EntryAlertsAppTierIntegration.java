/*
 * Integration entry for "install-alerts". It is enabled only when focal alerts is installed on the
 * proxy, and it defaults to true in that case and false otherwise.
 */
package com.sydalia.alerts.setup.components.entries.apptier;

import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegration;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsAppTierIntegration extends EntryAlertsIntegration {

    public EntryAlertsAppTierIntegration(SetupProcess process) throws PssInternalException {
        super(process);
    }

    @Override
    protected String getIntegrationParameterName() {
        return "install-alerts";
    }
}
