/*
 * Checks the syntax of the server name at SYNTAX priority. It allows only English letters, digits,
 * ".", "_" and "-", and it rejects any run of two consecutive dots.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerNameVerifySyntax extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerNameVerifySyntax(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // The parameter name comes from ServerEntryUtil, and only the three listed punctuation
        // marks are accepted besides letters and digits.
        getParameters().validateEnglishAlphaNumeric(m_util.getServerParameter(this), "._-", true);
        String serverAlias = m_util.getServerName(this);
        // E.g. "db.main" passes but "db..main" fails with error 17552, carrying the name as a
        // parameter.
        if (serverAlias.indexOf("..") != -1)
        {
            InfraException e = new InfraException(null, "invalid server name");
            e.setErrorNumber(17552);
            e.setParameter("name", serverAlias);
            throw e;
        }
    }
}
