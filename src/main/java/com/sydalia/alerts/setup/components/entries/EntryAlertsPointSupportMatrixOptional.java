/*
 * Runs the optional variant of the server-parameter support-matrix check, which also takes an
 * install parameter, against the alerts point installation type. For framework setup processes the
 * base check always runs. For any other process it runs only when the focal alerts installation
 * type is installed on the proxy.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsPointSupportMatrixOptional extends EntrySupportMatrixForServerParameterOptional {

    /**
     * This is the server parameter checked by the matrix; it is added to the scope alongside the
     * install parameter.
     */
    private String m_parameterName;

    public EntryAlertsPointSupportMatrixOptional(SetupProcess process, String serverParameter, String installParameter) throws PssInternalException {
        super(process, installParameter, false);
        m_parameterName = serverParameter;
        addScope(m_parameterName);
        // The install parameter is also in scope, because the optional base class is given it.
        addScope(installParameter);
        addScope("detected-proxy-id");
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType()
        throws PssInternalException {
        return RegisteredProductAlertsPoint.TYPE_POINT;
    }

    @Override
    public String getServerParameterName()
        throws PssInternalException {
        return m_parameterName;
    }

    @Override
    protected void execute()
        throws PssInternalException {

        // A framework process skips the proxy check entirely. Every other process returns early
        // unless focal is installed on its proxy.
        if (!(getSetupProcess() instanceof SetupProcessFramework)) {

            DbProxy dbProxy = getSetupProcess().getProxy();

            if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(dbProxy)) {
                return;
            }
        }
        super.execute();
    }
}
