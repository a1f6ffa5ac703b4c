/*
 * Optional entry that, outside server-side installs, waits for a remote server to start by running
 * a wait loop on that server's full name and port. Its scope requires both the port and the
 * windows-automatic parameters for this server, and its field is "server-automatic-wait-" with the
 * server suffix.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerAutomaticWaitForStartup extends CollectionEntryDetectOneField
{
    /**
     * Kept so handleDefaults can ask whether the setup is installed on this server.
     */
    private String m_prefix;
    private ServerEntryUtil m_util;
    
    //C'tor
    public EntryServerAutomaticWaitForStartup(SetupProcess setupProcess, String prefix, String existParameter) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        
        m_prefix = prefix;
        m_util = new ServerEntryUtil(m_prefix, existParameter);
        m_util.handleScope(this);
    }

    //Overridden
    @Override
    protected boolean isScopeExist(boolean isMandatory) throws PssInternalException
    {
        // Port and windows-automatic parameters must both be in scope before the base scope check
        // runs.
        if (!m_util.isScopeExists(this, "server-machine-port-", isMandatory))
            return false;
        
        if (!m_util.isScopeExists(this, "server-machine-windows-automatic-", isMandatory))
            return false;
        
        return super.isScopeExist(isMandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        // Never mandatory, so setup can go on without this field.
        return false;
    }
    
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        // The helper appends this server's part to the base key.
        return m_util.getRequiredField(this, "server-automatic-wait-");
    }
    
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        //nothing to wait for when installed on the server
        if (SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix))
            return;
        
        //wait for the server to start up
        String serverName = m_util.getServerFullName(this);
        // The port comes from this server's port parameter through the helper.
        int port = m_util.getServerPort(this);
        // The loop gets the GUI api and proxy from the setup process, so progress and connection
        // use the current setup's context.
        ServerAutomaticWaitForStartupLoop loop = new ServerAutomaticWaitForStartupLoop(serverName, port, getSetupProcess().getGuiApi(), getSetupProcess().getProxy());
        loop.invoke();
    }
}
