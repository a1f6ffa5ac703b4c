/*
 * Validation counterpart of the customized entry. It reports an error when
 * "install-alerts-customized" is true but the focal alerts type is not installed on the proxy.
 */
package com.sydalia.alerts.setup.components.entries.apptier;

import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegrationValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsAppTierCustomizedValidate extends EntryAlertsIntegrationValidate {

    public EntryAlertsAppTierCustomizedValidate(SetupProcess process) throws PssInternalException {
        super(process);
    }

    @Override
    protected String getIntegrationParameterName() {
        // This must match the name returned by EntryAlertsAppTierCustomized so both entries act on
        // the same parameter.
        return "install-alerts-customized";
    }
}
