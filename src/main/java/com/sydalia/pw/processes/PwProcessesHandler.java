/*
 * Handler for the service identified by SERVICE_ID; it registers its request types when
 * fillRequestsTable is called.
 */
package com.sydalia.pw.processes;

import com.sydalia.pw.processes.requests.RequestProxiesWithPW;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class PwProcessesHandler extends Handler
{
    public static final String SERVICE_ID = "in-pw-processes";

    /** Constructor */
    public PwProcessesHandler()
        throws PssInternalException
    {
    }
    /**
     * {@inheritDoc}
     * @see com.sydalia.shared.util.requests.Handler#fillRequestsTable()
     */
    @Override
    protected void fillRequestsTable()
        throws PssInternalException
        {
            // The only request registered here: the name "get-proxies-with-pw" maps to the
            // RequestProxiesWithPW class.
            addRequestType("get-proxies-with-pw", RequestProxiesWithPW.class);
        }
}
