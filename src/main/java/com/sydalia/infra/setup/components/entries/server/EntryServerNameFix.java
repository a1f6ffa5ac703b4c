/*
 * Forces this server's name parameter and its physical-name parameter to lower case. It writes a
 * parameter only when the value actually changes. It runs in every setup mode, at a priority of
 * its own, and does not record completion during simulation.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryServerNameFix extends CollectionEntryNoResponse
{
    private String m_prefix;
    private ServerEntryUtil m_util;

    public EntryServerNameFix(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_prefix = prefix;
        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException
    {
        // Runs in every setup mode.
        return true;
    }

    @Override
    public void setDone(boolean done, boolean simulate)
    {
        // In simulation the done flag is not recorded, so the entry is not marked done and can run
        // again in a real pass.
        if (simulate)
        {
            return ;
        }
        super.setDone(done, simulate);
    }
    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.VALUES_BYPASS_SERVER;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String parameterName = m_prefix + "-server-machine-name";
        String name = m_util.getServerName(this);
        // E.g. "SrvA" becomes "srva" and is written back along with its defaults. An already
        // lower-case name writes nothing.
        if (!name.equals(EnhancedString.lower(name)))
        {
            name = EnhancedString.lower(name);
            setParameterAndForceDefaults(parameterName, name);
        }

        // The same normalisation is applied to the full name under the physical-name parameter of
        // this server.
        parameterName = m_util.getParameterName(this, "server-machine-physical-name-");
        name = m_util.getServerFullName(this);
        if (!name.equals(EnhancedString.lower(name)))
        {
            name = EnhancedString.lower(name);
            setParameterAndForceDefaults(parameterName, name);
        }
    }
}
