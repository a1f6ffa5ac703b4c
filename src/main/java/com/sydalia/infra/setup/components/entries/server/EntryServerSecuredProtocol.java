/*
 * Detects or asks for one field under the key ServerEntryUtil derives from
 * server-machine-secured-protocol-. The entry is never mandatory, and its value may be changed on
 * edit. handleDefaults first tries the util's changed-server-name default and sets false only when
 * that loads nothing.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Whether the listener of the server talks over the secured protocol. A new server defaults to the plain one.
 */
public class EntryServerSecuredProtocol extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerSecuredProtocol(SetupProcess setupProcess, String prefix, String existsParameter) throws PssInternalException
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
        return m_util.getRequiredField(this, "server-machine-secured-protocol-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // When the util reports true, the method returns here, so the default it loaded is not
        // replaced with false.
        if (m_util.loadDefaultForChangedServerName(this, "server-machine-secured-protocol-"))
        {
            return;
        }
        getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-secured-protocol-"), false);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
