package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.sync.Config.TableConfig;

import java.util.Iterator;
import java.util.Vector;

/**
 * the generic message transfers between the src node and the dst node<br>
 * each message has actions (adding/update/delete etc)<br>
 * each message has data as results<br>
 * each message ha the tableconfig for the tables one work on
 *
 */
public class SrcMsgData
{
    /**
     * constants - part of protocol src/dst nodes
     */
    public static final String MAX_UPDATE_TIME = "MaxUpdateTime";
    public static final String TIME_STAMP = "TimeStamp";

    /**
     * Action codes shared by both nodes; the sender and the receiver must agree on these values.
     */
    public static final int GET_MAX_UPDATE_TIME = 1;
    public static final int GET_All_ROWS = 101;
    public static final int GET_UPDATED_ROWS = 102;
    public static final int PURGE_DELETED = 103;
    public static final int COUNT_ALL = 104;
    public static final int COUNT_ALL_INCLUDE_DELETED = 105;

    // the config of the table the action is applied to
    public TableConfig tc;
    // the vector of results
    public Vector<Object> m_actionVec;

    /**
     * need an empty constructor. in order to fill it later
     */
    public SrcMsgData()
    {
    }

    /**
     * create new message data for the given table config
     * @param _tc
     */
    public SrcMsgData( TableConfig _tc)
    {
        tc = _tc;
        m_actionVec = new Vector<Object>();
    }

    public Iterator<?> getIterator()
    {
        // After the no-arg constructor, m_actionVec and tc are both null. This method and
        // getConnectionPoolName need them set first.
        return m_actionVec.iterator();
    }

    /**
     * get the table config associated with this msg
     * @return the table config associated with this msg
     */
    public TableConfig getTableConfig()
    {
        return this.tc;
    }

    /**
     * get the name of the src connection pool
     * @return the name of the src connection pool
     */
    public String getConnectionPoolName()
    {
        return this.tc.getSrcNode().getConnectionPool();
    }
}
