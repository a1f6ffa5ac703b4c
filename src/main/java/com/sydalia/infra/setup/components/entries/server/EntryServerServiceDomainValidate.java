/*
 * Runs without a prompt for one server's service domain key,
 * server-machine-service-authentication-domain-. It validates nothing: execute only calls the
 * util's setDefaultForChangedServerName on that key. The entry is never mandatory and takes part
 * only when the util's scope check for the key and then the base scope check pass.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Shows no prompt. It carries the service domain over to a changed server name.
 */
public class EntryServerServiceDomainValidate extends CollectionEntryNoResponse
{

    private ServerEntryUtil m_util;

    public EntryServerServiceDomainValidate(SetupProcess setupProcess, String prefix, String nameParameter) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, nameParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean mandatory) throws PssInternalException
    {
        if (!m_util.isScopeExists(this, "server-machine-service-authentication-domain-", mandatory))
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
    protected void execute() throws PssInternalException
    {

        // Uses the same key string as EntryServerServiceDomain, so both entries address one
        // parameter.
        m_util.setDefaultForChangedServerName(this, "server-machine-service-authentication-domain-");
    }
}
