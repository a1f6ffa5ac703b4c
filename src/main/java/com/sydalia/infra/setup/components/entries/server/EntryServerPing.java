/*
 * Setup-collection entry that checks whether a server name resolves to an address. The constructor
 * adds the detected-proxy scope and has ServerEntryUtil register the other scopes for the given
 * prefix. isScopeExist and isMandatory defer to that helper. execute uses the same prefix to skip
 * servers that are already installed and to build the name it looks up.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Verifies that the name of a new server resolves to a host before its listener is looked for.
 * A server the role is already installed on is skipped.
 */
public class EntryServerPing extends CollectionEntryNoResponse
{

    private String m_prefix;
    private ServerEntryUtil m_util;

    public EntryServerPing(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");

        m_prefix = prefix;
        m_util = new ServerEntryUtil(prefix, nameParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean mandatory) throws PssInternalException
    {
        // The port scope is checked first, and when it is missing the method returns false without
        // asking the base class.
        if (!m_util.isScopeExists(this, "server-machine-port-", mandatory))
        {
            return false;
        }
        return super.isScopeExist(mandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        if (SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix))
        {
            return;
        }
        String serverName = m_util.getServerFullName(this);
        try
        {
            // Only name resolution is tested: the returned address is discarded and no connection
            // is made.
            InetAddress.getByName(serverName);
        }
        catch (UnknownHostException e)
        {
            InfraException infraException = new InfraException(e, "host " + serverName + " is unknown");
            // The error carries the name as the "server" parameter as well as in the message.
            infraException.setParameter("server", serverName);
            throw infraException;
        }
    }
}
