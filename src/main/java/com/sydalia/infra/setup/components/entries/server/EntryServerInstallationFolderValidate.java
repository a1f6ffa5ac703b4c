/*
 * Runs without asking the user once this server's installation folder parameter exists. It passes
 * that parameter to ServerEntryUtil.setDefaultForChangedServerName, which pairs with the
 * loadDefaultForChangedServerName call in EntryServerInstallationFolder.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerInstallationFolderValidate extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerInstallationFolderValidate(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // Out of scope until the installation folder parameter for this server is present, so
        // execute never runs before a folder has been collected.
        if (!m_util.isScopeExists(this, "server-machine-installation-folder-", forceMandatory))
        {
            return false;
        }
        return super.isScopeExist(forceMandatory);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        // Never mandatory.
        return false;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        m_util.setDefaultForChangedServerName(this, "server-machine-installation-folder-");
    }
}
