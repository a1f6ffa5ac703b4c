/*
 * Runs the predefined ReorgDB query from in_in_predefined_queries.xml through the DbManageTask
 * flow and logs failures under resource id 1000105.
 */
package com.sydalia.infra.db.manage;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

public class ReorgDB extends DbManageTask
{
    @Override
    protected void doWork() throws PssInternalException
    {
        I3DbQuery.runAndCheck("ReorgDB", "in_in_predefined_queries.xml");
    }

    @Override
    protected String getErrorLogResource()
    {
        return "1000105";
    }
}
