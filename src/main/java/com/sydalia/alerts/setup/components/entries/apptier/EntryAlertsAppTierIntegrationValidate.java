/*
 * Validation for "install-alerts": if the value is true but focal is missing, it raises a
 * required-component error. Outside an indepth focal process, the base class casts to
 * SetupProcessAppTier to find the product code.
 */
package com.sydalia.alerts.setup.components.entries.apptier;

import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegrationValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsAppTierIntegrationValidate extends EntryAlertsIntegrationValidate {

    public EntryAlertsAppTierIntegrationValidate(SetupProcess process) throws PssInternalException {
        super(process);
    }

    @Override
    protected String getIntegrationParameterName() {
        return "install-alerts";
    }
}
