/*
 * Checks that when the integration parameter is set to true, the focal alerts installation type
 * exists on the proxy, and reports a required-component error naming that type, a product code and
 * the FOCAL installation code otherwise. Subclasses supply the parameter name and may extend
 * execute; the focal subclass also adds the reverse check.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public abstract class EntryAlertsIntegrationValidate extends EntryRequiredComponent {

    protected abstract String getIntegrationParameterName();

    public EntryAlertsIntegrationValidate(SetupProcess process) throws PssInternalException {
        super(process);
        // The abstract method is called from the constructor before subclass fields are
        // initialized, so implementations must return a value that does not depend on their own
        // fields, such as a constant.
        addScope(getIntegrationParameterName());
        addScope("detected-proxy-id");
    }

    /**
     * An indepth focal process gives the focal product code directly. Any other process is cast to
     * SetupProcessAppTier, and the code is asked of its instance technology for the proxy; a
     * process of another type throws ClassCastException.
     */
    private ProductCode getProductCode() throws PssInternalException {
        if (getSetupProcess() instanceof SetupProcessIndepthFocal) {
            SetupProcessIndepthFocal indepthFocal = (SetupProcessIndepthFocal) getSetupProcess();
            return indepthFocal.getFocalProductCode();
        }
        SetupProcessAppTier processAppTier = (SetupProcessAppTier) getSetupProcess();
        return processAppTier.getInstanceTechnology().getFocalProductCode(processAppTier.getProxy());
    }

    @Override
    protected void execute()
        throws PssInternalException {

        String parameter = getIntegrationParameterName();
        // Validation runs first so the boolean read on the next line works on a value already
        // checked as boolean.
        getParameters().validateBoolean(parameter, true);

        boolean checked = getParameters().getParameterValueAsBoolean(parameter, true);
        // Installed means the installation lookup for the focal type on the proxy returned a row
        // rather than null.
        boolean installed = DbInstallation.loadByComponentInstallationType(getSetupProcess().getProxy(), RegisteredProductAlertsFocal.TYPE_FOCAL, false, false) != null;

        // Only true-but-missing is an error; false with focal installed passes here.
        if (checked && !installed) {
            provideError(RegisteredProductAlertsFocal.TYPE_FOCAL, getProductCode(), InstallationCode.FOCAL);
        }
    }
}
