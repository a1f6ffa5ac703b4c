/*
 * Detects or asks for one optional field, kept under the key ServerEntryUtil derives from
 * server-machine-service-authentication-domain-. handleDefaults sets no fallback value. It only
 * calls the util's changed-server-name loader, so without a carried-over value there is no
 * default.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Optional domain of the user the listener service runs as on Windows.
 */
public class EntryServerServiceDomain extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerServiceDomain(SetupProcess setupProcess, String prefix, String existsParameter) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-service-authentication-domain-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The boolean result is ignored because no other default follows it.
        m_util.loadDefaultForChangedServerName(this, "server-machine-service-authentication-domain-");
    }
}
