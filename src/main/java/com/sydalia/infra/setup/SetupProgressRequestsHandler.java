/*
 * Maps request names to request classes for the service "in-setup-progress" by filling the table
 * inherited from ProgressHandler. Seven request types are registered. They cover the setup GUI
 * handler and framework, plus lookups of technologies, environments, app tiers and proxies, and
 * adding an environment.
 */
package com.sydalia.infra.setup;

import com.sydalia.infra.setup.requests.RequestGuiSetupFramework;
import com.sydalia.infra.setup.requests.RequestGuiSetupHandler;
import com.sydalia.infra.setup.requests.selectinstaller.RequestGuiSetupAddEnvironment;
import com.sydalia.infra.setup.requests.selectinstaller.RequestGuiSetupGetAppTiers;
import com.sydalia.infra.setup.requests.selectinstaller.RequestGuiSetupGetEnvironments;
import com.sydalia.infra.setup.requests.selectinstaller.RequestGuiSetupGetProxies;
import com.sydalia.infra.setup.requests.selectinstaller.RequestGuiSetupGetTechnologies;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class SetupProgressRequestsHandler extends ProgressHandler 
{
    /**
     * Service identifier under which this handler's requests are addressed.
     */
    public final static String SERVICE_ID = "in-setup-progress";
    
    //############################# Methods ####################################
    
    public SetupProgressRequestsHandler() throws PssInternalException
    {
    }   

    //############### Implementation of Handler ###############
    
    @Override
    protected void fillRequestsTable() throws PssInternalException
    {
        //## progress requests
        addRequestType("gui-setup-handler",RequestGuiSetupHandler.class);
        // Each key is the exact request name that callers send, so renaming a key breaks any
        // caller using the old name.
        addRequestType("gui-setup-framework", RequestGuiSetupFramework.class);
        // The key is matched literally as spelled here, and callers must send the same spelling.
        addRequestType("setup-get-technolgies", RequestGuiSetupGetTechnologies.class);
        addRequestType("setup-get-environments", RequestGuiSetupGetEnvironments.class);
        addRequestType("setup-get-apptiers",RequestGuiSetupGetAppTiers.class);
        addRequestType("setup-get-proxies", RequestGuiSetupGetProxies.class);
        // This is the only registered request that adds data; the others fetch or drive the GUI.
        addRequestType("setup-add-environment", RequestGuiSetupAddEnvironment.class);
    }
}
