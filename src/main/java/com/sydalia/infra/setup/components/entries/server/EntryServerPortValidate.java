/*
 * Validates the port parameter of one server at SYNTAX priority, without showing a prompt.
 * ServerEntryUtil is built from the prefix and the name parameter. It registers its scope in the
 * constructor and derives the parameter name from the server-machine-port- key. execute validates
 * that name as a port, passing true, and then calls setDefaultForChangedServerName on the same
 * key.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Checks the port of the server once it is known.
 */
public class EntryServerPortValidate extends CollectionEntryNoResponse
{

    private ServerEntryUtil m_util;

    public EntryServerPortValidate(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, nameParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean mandatory) throws PssInternalException
    {
        // Returns false as soon as the util's check of the port key fails, so the base scope check
        // runs only when that check passes.
        if (!m_util.isScopeExists(this, "server-machine-port-", mandatory))
        {
            return false;
        }
        return super.isScopeExist(mandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        getParameters().validatePort(m_util.getParameterName(this, "server-machine-port-"), true);
        m_util.setDefaultForChangedServerName(this, "server-machine-port-");
    }
}
