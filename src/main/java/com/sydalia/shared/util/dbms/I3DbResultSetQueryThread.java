/*
 * Runs a query on its own thread and hands the streamed rows to a consumer thread one at a time.
 * run() sends the query with this object as the row sink, and the builder calls setNextRow for
 * each row. setNextRow waits on m_rowRead, stores a copy in m_columns and sets m_rowWaiting;
 * getNext waits on m_rowWaiting, takes the row and sets m_rowRead again. When sending ends, run
 * signals once more with no row, so getNext returns null. A failure is kept in m_exception and
 * rethrown from getNext, and free() releases a producer that is still waiting.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.retriever.RetrieverRowsetsStreamInterface;
import com.sydalia.shared.util.locking.MutexObject;

import java.util.HashMap;

public class I3DbResultSetQueryThread implements Runnable, RetrieverRowsetsStreamInterface
{
    private QueriesBuilder m_query = null;
    private Throwable m_exception = null;
    private HashMap<String, String> m_columns = null;
    private MutexObject m_rowWaiting = null;
    private MutexObject m_rowRead = null;
    private boolean m_free = false;
    private String m_poolName = null;
    private String m_alias = null;


    /**
     * With an alias (may be null) the query goes to the pw-data-retrieve service of that alias.
     */
    public I3DbResultSetQueryThread(QueriesBuilder query, String poolName, String alias)
    {
        m_alias = alias;
        m_query = query;
        m_exception = null;
        m_rowWaiting = new MutexObject();
        m_rowRead = new MutexObject();
        // m_rowRead starts set so the first setNextRow call does not wait for a read that cannot
        // have happened yet.
        m_rowRead.set();
        m_poolName = poolName;
    }


    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
            // A given alias is addressed as it is. The "main" pool sends through a ClientRequestor
            // addressed to "/main". Every other pool uses the builder's default sending.
            if (m_alias != null)
            {
                m_query.sendRequestToFocalStream(this, new ClientRequestor("pw-data-retrieve", m_alias));
            }
            else if (m_poolName.equals("main"))
            {
                ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/main");
                m_query.sendRequestToFocalStream(this, requestor);
            }
            else
            {
                m_query.sendRequestToFocalStream(this);
            }

            // After free() the consumer no longer reads, so no end-of-rows signal is sent.
            if (m_free)
            {
                return;
            }

            // End of stream: wait until the last row has been taken, which leaves m_columns null,
            // then signal so that getNext returns null.
            m_rowRead.waitForSet();
            m_rowWaiting.set();
        }
        catch (Throwable e)
        {
            m_exception = e;
            // Signalling after storing the error wakes a getNext that is blocked, so it can
            // rethrow the error instead of waiting forever.
            m_rowWaiting.set();
        }
    }


    /* (non-Javadoc)
     * @see com.sydalia.shared.retriever.RetrieverRowsetsStreamInterface#setRowsetInfo(int, boolean)
     */
    public void setRowsetInfo(int affectedRows, boolean moreRows)
    {
    }


    /* (non-Javadoc)
     * @see com.sydalia.shared.retriever.RetrieverRowsetsStreamInterface#setNextRowset(java.lang.String)
     */
    public void setNextRowset(String status)
    {
    }


    /* (non-Javadoc)
     * @see com.sydalia.shared.retriever.RetrieverRowsetsStreamInterface#setNextRow(java.util.HashMap, int, boolean)
     */
    public void setNextRow(HashMap rowValues, int rowNum, boolean isRowFilled) throws Exception
    {
        if (m_free)
        {
            return;
        }

        // Blocks until the previous row has been taken by getNext, so only one row is ever held in
        // m_columns.
        m_rowRead.waitForSet();

        // Checked again because free() sets m_rowRead to end the wait above, and in that case the
        // row must not be published.
        if (m_free)
        {
            return;
        }

        // Each row gets a new map, so the map already returned by getNext is not changed by later
        // rows; keys and values are cast to String.
        m_columns = new HashMap<String, String>();
        for (Object key : rowValues.keySet())
        {
            String keyString = (String)key;
            String value = (String)rowValues.get(keyString);
            m_columns.put(keyString, value);
        }

        m_rowWaiting.set();
    }


    /* (non-Javadoc)
     * @see com.sydalia.shared.retriever.RetrieverRowsetsStreamInterface#setErrorBlock(int, java.lang.String, int, java.lang.String)
     */
    public void setErrorBlock(int code, String errMessage, int externalVendorCode, String externalVendorMessage) throws Exception
    {
        // Code 0 means no error, so the block is ignored.
        if (code == 0)
        {
            return;
        }

        throw new RetrieverException("error " + " (" + code + ":" + errMessage + ") external (" + externalVendorCode + ":" + externalVendorMessage +  ")");
    }


    /**
     * Returns the next row as a column-to-value map, or null once the rows are exhausted or after
     * free().
     */
    public HashMap<String, String> getNext() throws Throwable
    {
        HashMap<String, String> columns = null;

        // Checked before waiting because a failure may already have ended the stream.
        if (m_exception != null)
        {
            throw new RetrieverException("error in query thread", m_exception);
        }

        m_rowWaiting.waitForSet();

        if (m_free)
        {
            return null;
        }

        if (m_exception != null)
        {
            throw new RetrieverException("error in query thread waiting for row", m_exception);
        }

        columns = m_columns;
        // Cleared so that the end-of-stream signal from run() yields null and not the last row
        // again.
        m_columns = null;

        m_rowRead.set();

        return columns;
    }


    /**
     * Stops row delivery; a producer waiting in setNextRow or run wakes up and returns without
     * handing over more rows.
     */
    public void free()
    {
        // allow the thread to complete
        m_free = true;
        m_rowRead.set();
        return;
    }
}
