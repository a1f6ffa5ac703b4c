/*
 * Validates one server's service authentication mode at SYNTAX priority, without showing a prompt,
 * under the key ServerEntryUtil derives from server-machine-service-authentication-mode-. The
 * entry is never mandatory. It takes part only when the util's scope check for that key and then
 * the base scope check pass. execute checks the value against
 * ServiceAuthenticationMode.getValidCodes() and then calls setDefaultForChangedServerName on the
 * same key.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Checks that the service of the server runs as one of the known authentication modes.
 */
public class EntryServerServiceModeValidate extends CollectionEntryNoResponse
{

    private ServerEntryUtil m_util;

    public EntryServerServiceModeValidate(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, nameParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean mandatory) throws PssInternalException
    {
        // Returns false as soon as the util's check of the mode key fails, so the base check runs
        // only after it passes.
        if (!m_util.isScopeExists(this, "server-machine-service-authentication-mode-", mandatory))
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
        // The accepted values are taken from ServiceAuthenticationMode.getValidCodes() on each
        // call, not from a list held in this class.
        getParameters().validateCollection(m_util.getParameterName(this, "server-machine-service-authentication-mode-"), true,
                ServiceAuthenticationMode.getValidCodes(), false);
        m_util.setDefaultForChangedServerName(this, "server-machine-service-authentication-mode-");
    }
}
