/*
 * Copies detected SAP connection values into the "detected-*" and passthru parameters and derives
 * "instance-server-machine-name", forcing each value into the defaults. Every step reads from the
 * shared SetupParameters, and some steps read values that earlier steps have just written, so the
 * order of the calls matters. The entry asks the user nothing and runs at VALUES_BYPASS priority.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.processes.SetupProcessAppTierSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntrySapSetParameters extends CollectionEntryNoResponse {

    public EntrySapSetParameters(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("default-app-server");
        addScope("app-rout-string");
        addScope("db-system-number");
        addScope("sap-system");
        addScope("detected-proxy-id");
    }

    @Override
    protected void execute() throws PssInternalException {
        SetupParameters setupParameters = getParameters();
        // The routing parameter name depends on the process, so the host may come from a routing
        // string or from the default application server parameter.
        String routing = SetupProcessAppTierSap.getRoutingParameterName(getSetupProcess());
        setParameterAndForceDefaults(new Parameter("detected-application-server-host-name",
                                                   setupParameters.getParameterValue(routing, true)));
        setParameterAndForceDefaults(new Parameter("detected-system-number",
                                                   setupParameters.getParameterValue("db-system-number", true)));
        // This reads "detected-system-number", which the line above has just written, so it must
        // stay after that step or it would copy an earlier value.
        setParameterAndForceDefaults(new Parameter("detected-passthru-sysno",
                                                   setupParameters.getParameterValue("detected-system-number", true)));
        // This depends on the host written by the first step in the same way, so the passthru host
        // always mirrors the detected host.
        setParameterAndForceDefaults(new Parameter("detected-passthru-host",
                                                   setupParameters
                                                               .getParameterValue("detected-application-server-host-name", true)));
        setParameterAndForceDefaults(new Parameter("detected-sid", setupParameters.getParameterValue("sap-system", true)));
        // The saprouter flag comes from the process's routing check, not from a stored parameter.
        setParameterAndForceDefaults(new Parameter("detected-use-saprouter",
                                                   SetupProcessAppTierSap.isRoutingString(getSetupProcess())));
        setInstanceMachineName();
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.VALUES_BYPASS;
    }

    /**
     * Calculates the instance server machine name based on the SAP server machine rather than the focal, which can be on a different machine.
     */
    private void setInstanceMachineName() throws PssInternalException {

        // The focal server machine name is only the starting value; either branch below may
        // replace it.
        SetupParameters setupParameters = getParameters();
        String sapMachine = setupParameters.getParameterValue("focal-server-machine-name", false);
        DbProxy proxy = getSetupProcess().getProxy();
        // When routing goes through an application server, the host detected at the first step of
        // execute wins.
        if (SetupProcessAppTierSap.isRoutingApplicationServer(getSetupProcess())) {
            sapMachine = setupParameters.getParameterValue("detected-application-server-host-name", true);
        }
        else {
            // With no installed SAP focal, the starting "focal-server-machine-name" value is kept.
            if (RegisteredProductSap.TYPE_FOCAL.isInstalled(proxy)) {
                sapMachine = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(proxy).getName();
            }
        }
        // A null or empty name from every path above reaches the PW focal lookup.
        if (new EnhancedString(sapMachine).isEmptyOrNull()) {
            // fall back to the PW focal server machine name
            sapMachine = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(proxy).getName();
        }
        // The result is stored in lower case, so "SAPHOST01" becomes "saphost01".
        setParameterAndForceDefaults(new Parameter("instance-server-machine-name", EnhancedString.lower(sapMachine)));
    }

}
