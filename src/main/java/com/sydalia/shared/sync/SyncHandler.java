/*
 * Routes sync requests for the service id "in-sync-handler". fillRequestsTable binds six
 * request-name strings to their request classes through the inherited addRequestType. The
 * constructor only calls the Handler constructor, so all other setup comes from the base class.
 */
package com.sydalia.shared.sync;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.requests.RequestCreateProxyAndSyncFull;
import com.sydalia.shared.sync.requests.RequestRunProxySync;
import com.sydalia.shared.sync.requests.RequestSyncAll;
import com.sydalia.shared.sync.requests.RequestSyncSingleTable;
import com.sydalia.shared.sync.requests.RequestUpdateGeneralFiles;
import com.sydalia.shared.sync.requests.RequestUpdateGroupingFiles;
import com.sydalia.shared.util.requests.Handler;

/**
 * Handler registered under SERVICE_ID. Each request name is mapped to the class that serves it.
 */
public class SyncHandler extends Handler
{
    //////////////////////////////////////////////////////////
    // constants
    //////////////////////////////////////////////////////////
    public static final String SERVICE_ID = "in-sync-handler";
    
    //////////////////////////////////////////////////////////
    // construction
    //////////////////////////////////////////////////////////
    public SyncHandler() throws PssInternalException
    {
        // This is the only call, so any PssInternalException the constructor throws comes from the
        // base class.
        super();
    }
    
    //////////////////////////////////////////////////////////
    // methods
    //////////////////////////////////////////////////////////
    protected void fillRequestsTable() throws PssInternalException
    {
        // These names must match the strings the requestors send. For example, SyncProxy sends
        // "run-proxy-sync" and "in-sync-all".
        addRequestType("copy-general-files", RequestUpdateGeneralFiles.class);
        addRequestType("copy-grouping-files", RequestUpdateGroupingFiles.class);
        addRequestType("run-proxy-sync", RequestRunProxySync.class);
        addRequestType("sync-single-table", RequestSyncSingleTable.class);
        addRequestType("in-sync-all", RequestSyncAll.class);
        // This key is taken from the class's own REQUEST_CODE constant rather than a literal, so
        // the registered name always matches the code that class declares.
        addRequestType(RequestCreateProxyAndSyncFull.REQUEST_CODE, RequestCreateProxyAndSyncFull.class);
    }
}
