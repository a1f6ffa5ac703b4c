/*
 * Integration entry for "alerts-integration". It is enabled only when focal alerts is installed on
 * the proxy, and it defaults to true in that case and false otherwise.
 */
package com.sydalia.alerts.setup.components.entries.focal;

import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegration;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsIndepthFocalIntegration extends EntryAlertsIntegration {

    public EntryAlertsIndepthFocalIntegration(SetupProcess process) throws PssInternalException {
        super(process);
    }

    @Override
    protected String getIntegrationParameterName() {
        return "alerts-integration";
    }
}
