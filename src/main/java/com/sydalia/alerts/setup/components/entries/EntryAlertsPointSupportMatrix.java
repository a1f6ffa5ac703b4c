/*
 * Runs the server-parameter support-matrix check against the alerts point installation type for a
 * server parameter named by the caller. The whole check is skipped when the focal alerts
 * installation type is not installed on the process's proxy.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAlertsPointSupportMatrix extends EntrySupportMatrixForServerParameter {

    /**
     * This is the server parameter that the matrix check reads. It is also added to the scope, so
     * the entry depends on it.
     */
    private String m_parameterName;

    public EntryAlertsPointSupportMatrix(SetupProcess process, String serverParameter) throws PssInternalException {
        super(process, false);
        m_parameterName = serverParameter;
        addScope(m_parameterName);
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

        DbProxy dbProxy = getSetupProcess().getProxy();

        // With no focal installation, the method returns before the base check, so the entry can
        // never fail in that case.
        if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(dbProxy)) {
            return;
        }

        super.execute();
    }
}
