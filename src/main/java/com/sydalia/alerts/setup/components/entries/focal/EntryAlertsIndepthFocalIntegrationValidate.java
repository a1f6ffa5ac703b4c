/*
 * Two-way check for "alerts-integration". The base class reports an error when the value is true
 * but focal is missing. This class throws when the value is false but focal is installed. Setting
 * "ignore-integrations-check" to true, which defaults to false, skips both checks.
 */
package com.sydalia.alerts.setup.components.entries.focal;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegrationValidate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsIndepthFocalIntegrationValidate extends EntryAlertsIntegrationValidate {

    public EntryAlertsIndepthFocalIntegrationValidate(SetupProcess process) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
    }

    @Override
    protected String getIntegrationParameterName() {
        return "alerts-integration";
    }

    @Override
    protected void execute()
        throws PssInternalException {

        // This early return skips the base validation too, not just the reverse check added here.
        if (getParameters().getParameterValueAsBooleanWithDefault("ignore-integrations-check",false)) {
            return;
        }

        super.execute();

        // The literal name here equals getIntegrationParameterName(). Both read the same parameter
        // that super.execute already validated as boolean.
        boolean checked = getParameters().getParameterValueAsBoolean("alerts-integration", true);
        boolean installed = DbInstallation.loadByComponentInstallationType(getSetupProcess().getProxy(), RegisteredProductAlertsFocal.TYPE_FOCAL, false, false) != null;
        if (!checked && installed) {
            // This throws instead of reporting an error, so execution stops. For example, false
            // with focal installed throws "alerts-integration must be set to true".
            throw new InfraException(null,getIntegrationParameterName()+" must be set to true");
        }
    }
}
