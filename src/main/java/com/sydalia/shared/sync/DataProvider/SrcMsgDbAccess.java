/*
 * Serves the source side of a table sync by sending messages instead of querying a local database.
 * Each query method builds one SrcRequestMsgData from the table configuration and adds a single
 * numbered DBAction, with a timestamp field where one is needed. It sends the request through a
 * new SyncRequestor addressed to the source node's handler name, then casts the reply to the type
 * that method returns. No connection or other state is held between calls, so the transaction and
 * cleanup hooks have nothing to do.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.SyncComm.SyncRequestor;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;
import java.util.Iterator;

/**
 * The main task of this class is convert request to messages
 */
public class SrcMsgDbAccess implements SrcDbAccessInterface
{
    TableConfig tc;
    String handlerName;

    /**
     * Joins the source node's connection pool and the sync type with a dash, so a pool X and type
     * Y give "X-Y".
     */
    public SrcMsgDbAccess(TableConfig _tc)
    {
        tc =_tc;
        handlerName = tc.getSrcNode().getConnectionPool()+"-"+tc.getSyncType();
    }

    public boolean isValid()
    {
        return true;
    }

    public boolean setDependencies(TaskParameters taskParameters)
    {
        // Registers the source product code with "/FP" appended as a product the task depends on,
        // and always reports success.
        taskParameters.addProduct(tc.getSrcNode().getProductCode()+"/FP");
        return true;
    }

    public void cleanup() throws PssInternalException
    {
    }

    public void openTransaction() throws PssInternalException
    {
    }

    public void commitTransaction() throws PssInternalException
    {
    }

    public void cancelTransaction() throws PssInternalException
    {
    }

    public Integer countAll(boolean includeDeleted) throws PssInternalException
    {
        SrcRequestMsgData request = new SrcRequestMsgData(tc);
        int action;
        // Action code 105 is sent when deleted rows are counted and 104 when they are not; the
        // reply must be an Integer, or the cast fails.
        if(includeDeleted)
            action= 105;
        else
            action= 104;

        request.addDBAction(new DBAction(action));

        SyncRequestor ncp = new SyncRequestor(tc.getSrcNode().getHandlerName());
        return (Integer) ncp.send(request);
    }

    public Timestamp getSrcMaxUpdateTime() throws PssInternalException
    {
        SrcRequestMsgData request = new SrcRequestMsgData(tc);
        request.addDBAction(new DBAction(1));

        SyncRequestor ncp = new SyncRequestor(tc.getSrcNode().getHandlerName());
        return (Timestamp) ncp.send(request);
    }

    public Iterator<?> getAllRows() throws PssInternalException
    {
        SrcRequestMsgData request = new SrcRequestMsgData(tc);
        request.addDBAction(new DBAction(101));

        SyncRequestor ncp = new SyncRequestor(tc.getSrcNode().getHandlerName());

        Object obj = ncp.send(request);
        // The reply must be a SrcAnswerMsgData, and the caller iterates rows through its iterator.
        SrcAnswerMsgData answer = (SrcAnswerMsgData) obj;
        return answer.getIterator();
    }

    public Iterator<?> getUpdatedRows(java.sql.Timestamp from) throws PssInternalException
    {
        SrcRequestMsgData request = new SrcRequestMsgData(tc);

        DataInterface di = new SimpleData();
        // The cutoff travels under the field name "MaxUpdateTime" in the action data that goes
        // with code 102.
        di.setFieldValue("MaxUpdateTime",from);
        request.addDBAction(new DBAction(102,di));

        SyncRequestor ncp = new SyncRequestor(tc.getSrcNode().getHandlerName());

        Object obj = ncp.send(request);
        SrcAnswerMsgData answer = (SrcAnswerMsgData) obj;
        return answer.getIterator();
    }

    public int purgeDeleted(Timestamp from) throws PssInternalException
    {
        SrcRequestMsgData request = new SrcRequestMsgData(tc);

        DataInterface di = new SimpleData();
        di.setFieldValue("TimeStamp",from);


        request.addDBAction(new DBAction(103,di));

        SyncRequestor ncp = new SyncRequestor(tc.getSrcNode().getHandlerName());

        // The reply is ignored, and 1 is returned whatever the far side did; a failure surfaces
        // only if send throws.
        ncp.send(request);
        return 1;
    }
}
