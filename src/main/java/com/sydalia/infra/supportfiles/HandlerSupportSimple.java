/*
 * Routes support-file requests that need no progress handling, mapping a server-list type name and
 * a column-list type name to their request classes.
 */
package com.sydalia.infra.supportfiles;

import com.sydalia.infra.supportfiles.requests.RequestGetColumnFilter;
import com.sydalia.infra.supportfiles.requests.RequestGetServersForSupport;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Simple handler for Support Files
 * 
 */
public class HandlerSupportSimple extends Handler
{
    /**
     * service id.
     */
    public static final String SERVICE_ID = "in-support-simple";
    
    /**
     * ctor.
     * @throws PssInternalException .
     */
    public HandlerSupportSimple() throws PssInternalException
    {
        // The constructor adds no state of its own and only runs the Handler base constructor.
        super();
    }

    
    /**
     * @see com.sydalia.shared.util.requests.Handler#fillRequestsTable()
     */
    protected void fillRequestsTable() throws PssInternalException
    {
        addRequestType("get-servers-list", RequestGetServersForSupport.class);
        addRequestType("get-column-list", RequestGetColumnFilter.class);
    }

}
