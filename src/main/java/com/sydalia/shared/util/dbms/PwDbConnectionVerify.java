/*
 * Connection check for the PW database, plugged into DbConnectionVerify. It supplies the label
 * "PW" and a check query: the predefined query getServersbyNameForInstaller with a name parameter.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.requests.progress.GuiApi;

public class PwDbConnectionVerify extends DbConnectionVerify
{
    public PwDbConnectionVerify(GuiApi guiApi, Logger logger)
    {
        super(guiApi, logger);
    }


    @Override
    protected String getConnectionDescription()
    {
        return "PW";
    }


    @Override
    protected void runCheckQuery() throws PssInternalException
    {
        Parameters hash = new Parameters();
        hash.setParameter("name", "PWDbConnectcheck");
        // The rows are never read; the query is freed at once, because only running it without an
        // exception matters.
        new PwDbResultSetQuery("getServersbyNameForInstaller", "in_in_predefined_queries.xml", hash, null).free();
    }
}
