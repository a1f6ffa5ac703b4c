/*
 * Sets "collector-server-machine-name" for the proxy held in "detected-proxy-id" and asks the user
 * nothing. It uses the server of the installed SAP focal when there is one. Otherwise, in GUI mode
 * only, it takes the saved "focal-server-machine-name" and then the default focal server name.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySapSetCollectorServerMachineName extends CollectionEntryNoResponse {

    public EntrySapSetCollectorServerMachineName(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("detected-proxy-id");
    }

    @Override
    protected void execute() throws PssInternalException {
        Integer proxyId = getParameters().getParameterValueAsInteger("detected-proxy-id", false);
        // With no detected proxy there is nothing to look up, so any existing parameter value is
        // left as it is.
        if (proxyId == null) {
            return;
        }
        String machineName = null;
        DbProxy proxy = DbProxy.loadById(proxyId, true);
        if (RegisteredProductSap.TYPE_FOCAL.isInstalled(proxy)) {
            machineName = RegisteredProductSap.TYPE_FOCAL.getInstalledDbInstallation(proxy).getServer().getName();
        }
        else {
            // Outside GUI mode with no installed focal, machineName stays null and the parameter
            // is not written.
            if (getSetupProcess().isGuiMode()) {
                machineName = getFromDefaultsOrParameters("focal-server-machine-name", false);
                if (machineName == null) {
                    machineName = EntryFocalDefaultServer.getDefaultServerName(proxy, RegisteredProductSap.TYPE_FOCAL);
                }
            }
        }
        // A null name is skipped so that an earlier value is not cleared.
        if (machineName != null) {
            getParameters().setParameter("collector-server-machine-name", machineName);
        }
    }

    @Override
    protected boolean isAlwaysRunOncePerRequest() {
        return true;
    }

}
