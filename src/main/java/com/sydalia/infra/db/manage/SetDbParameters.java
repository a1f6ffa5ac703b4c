package com.sydalia.infra.db.manage;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

/**
 * Unlike the task classes, this is a static call and failures propagate to the caller.
 */
public class SetDbParameters
{
    public static void invoke() throws PssInternalException
    {
        // Run set db parameters in order to set required db parameters
        I3DbQuery.runAndCheck("SetParamDB", "in_in_predefined_queries.xml");
    }
}
