/*
 * Runs once the use-jre parameter of this server exists. It validates that parameter as a boolean,
 * then passes it to ServerEntryUtil.setDefaultForChangedServerName, pairing with the load call in
 * EntryServerJre.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerJreValidate extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerJreValidate(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // Out of scope until the use-jre parameter for this server has been collected.
        if (!m_util.isScopeExists(this, "server-machine-use-jre-", forceMandatory))
        {
            return false;
        }
        return super.isScopeExist(forceMandatory);
    }
    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String parameter = m_util.getParameterName(this, "server-machine-use-jre-");
        // Validation comes first, so a value that is not a boolean throws before anything is
        // handed on for a changed server name.
        getParameters().validateBoolean(parameter, true);
        m_util.setDefaultForChangedServerName(this, "server-machine-use-jre-");
    }
}
