/*
 * Proposes whether a server machine uses the JRE, as a boolean parameter named via
 * ServerEntryUtil. A value kept for a changed server name wins. Otherwise the default is the
 * installed server's recorded JRE setting, or true when no installed server is found.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerJre extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerJre(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // A null field name is passed, unlike the sibling entries that name a prerequisite
        // parameter.
        if (!m_util.isScopeExists(this, null, forceMandatory))
        {
            return false;
        }
        return super.isScopeExist(forceMandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-use-jre-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // Returning here keeps the value kept for a changed server name rather than overwriting
        // it.
        if (m_util.loadDefaultForChangedServerName(this, "server-machine-use-jre-"))
        {
            return ;
        }

        DbServer dbServer = m_util.getInstalledDbServer(this);
        // No installed server record: default to using the JRE.
        if (dbServer == null)
        {
            getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-use-jre-"), true);
        }
        else
        {
            // Installed server: carry over its recorded JRE choice.
            getDefaults().setDefaultValue(m_util.getParameterName(this, "server-machine-use-jre-"), dbServer.getJre());
        }
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
