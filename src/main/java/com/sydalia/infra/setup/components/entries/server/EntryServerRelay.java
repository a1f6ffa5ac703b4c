/*
 * Detects or asks for one field: whether a server uses the communication relay, kept under the key
 * derived from server-machine-use-communication-relay-. ServerEntryUtil, built from the prefix and
 * the exists parameter, decides whether the entry is mandatory and which field it requires.
 * handleDefaults first tries the util's changed-server-name default. Only when that returns false
 * does it fall back to the installed DbServer's relay flag, or to false when no installed server
 * is found. The value may be changed on edit.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Whether the server talks to the FocalPoint through the communication relay.
 */
public class EntryServerRelay extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerRelay(SetupProcess setupProcess, String prefix, String existsParameter) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-use-communication-relay-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // A true return means a default was already loaded, so the installed-server lookup is
        // skipped and that default is not overwritten.
        if (m_util.loadDefaultForChangedServerName(this, "server-machine-use-communication-relay-"))
        {
            return;
        }

        DbServer dbServer = m_util.getInstalledDbServer(this);
        // A new server uses no relay; an installed one keeps its recorded setting.
        if (dbServer == null)
        {
            getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-use-communication-relay-"), false);
        }
        else
        {
            getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-use-communication-relay-"), dbServer.getRelay());
        }
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
