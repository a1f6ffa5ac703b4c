/*
 * Checks whether a table or column exists by asking JDBC DatabaseMetaData on a connection taken
 * from a named pool. The constructor borrows the connection and reads its metadata once. When
 * autoFree is true, each check closes the connection when it finishes, so such an instance serves
 * a single check; otherwise the caller must call free() when done.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public class InfraDbMetaData
{
    private Connection m_connection = null;
    private DatabaseMetaData m_data = null;
    private boolean m_autoFree = true;

    public InfraDbMetaData(boolean autoFreeAfterUse) throws PssInternalException
    {
        // Uses the pool name that I3DbQuery currently reports.
        this(autoFreeAfterUse, I3DbQuery.getPoolName());
    }

    public InfraDbMetaData(boolean autoFreeAfterUse, String poolName) throws PssInternalException
    {
        m_autoFree = autoFreeAfterUse;

        try
        {
            m_connection = ConnectionManager.getInstance().getConnection(poolName);
            m_data = m_connection.getMetaData();
        }
        catch (Exception e)
        {
            throw new RetrieverException("failed getting meta data", e);
        }
    }

    public boolean isTableExists(String tableName) throws PssInternalException
    {
        try
        {
            try
            {
                // Null catalog and schema do not narrow the search, and null types match all table
                // types; tableName is a JDBC pattern, so '%' and '_' act as wildcards.
                ResultSet rs = m_data.getTables(null, null, tableName, null);
                try
                {
                    if (rs.next())
                    {
                        return true;
                    }

                    return false;
                }
                finally
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {
                // Any failure, including one while closing the result set, is wrapped in a
                // RetrieverException.
                throw new RetrieverException("failed checking table " + tableName, e);
            }
        }
        finally
        {
            // The finally block runs after the return or the throw, so the connection is closed
            // whatever the outcome.
            if (m_autoFree)
            {
                free();
            }
        }
    }


    public boolean isColumnExists(String tableName, String columnName) throws PssInternalException
    {
        try
        {
            try
            {
                // columnName is a JDBC pattern too, so a match on any table that fits tableName
                // counts.
                ResultSet rs = m_data.getColumns(null, null, tableName, columnName);
                try
                {
                    if (rs.next())
                    {
                        return true;
                    }

                    return false;
                }
                finally
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {
                throw new RetrieverException("failed checking table " + tableName, e);
            }
        }
        finally
        {
            if (m_autoFree)
            {
                free();
            }
        }
    }

    /**
     * Closes the borrowed connection; with autoFree on, each check calls this itself.
     */
    public void free() throws PssInternalException
    {
        try
        {
            m_connection.close();
        }
        catch (Exception e)
        {
            throw new RetrieverException("failed closing connction", e);
        }
    }
}
