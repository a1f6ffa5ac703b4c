package com.sydalia.shared.sync.DataProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * ResultSet Iterator .<br>
 * iterates the rows in a query result
 *
 */
public class JDBCResultSetIterator implements Iterator<DataInterface>
{
    /**
     * The iterator owns rs and stmt. They are closed when the rows run out, on a read failure, in
     * cleanup, or at finalization.
     */
    ResultSet rs;
    Statement stmt;

    DataLoaderFromJDBCResultSet loader;
    DataInterface currentData;
    boolean hasNextRow;
    /**
     * notRead is true while the next row has not been fetched. While it is false, hasNextRow and
     * currentData hold the fetched row, so repeated hasNext calls do not advance the cursor.
     */
    boolean notRead;

    /**
     * construct the iterartor with the jdbc statement and result set<br>
     * generate SimpleData generator
     * @param _stmt the jdbc statement - will be used for statement close
     * @param _rs the result set to iterate on
     */
    public JDBCResultSetIterator(Statement _stmt, ResultSet _rs)
    {
        this(_stmt, _rs, new SimpleData());
    }

    /**
     * construct the iterartor with the jdbc statement and result set
     * @param _stmt the statement to be closed
     * @param _rs the result set to iterate on
     * @param factory the Data factory to use - clone it when generate new data on loading
     */
    public JDBCResultSetIterator(Statement _stmt, ResultSet _rs, DataInterface factory)
    {
        stmt = _stmt;
        rs = _rs;
        loader = new DataLoaderFromJDBCResultSet(factory);
        currentData = null;
        hasNextRow = false;
        notRead = true;
    }

    protected void finalize() throws Throwable
    {
        cleanup();
    }

    /**
     * free allocated resources - close stmt and result set.
     */
    public void cleanup()
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (Exception e2)
            {
                // ignore the exception on close
            }
        }
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (Exception e2)
            {
                // ignore the exception on close
            }
        }

        notRead = false;
        hasNextRow = false;
        currentData = null;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        try
        {
            // After cleanup or end of data, notRead stays false, so rs is not touched again.
            if (notRead)
            {
                // if next get the data
                if (rs.next())
                {
                    notRead = false;
                    hasNextRow = true;
                    currentData = loader.toData(rs);
                }
                else
                {
                    // End of data closes and drops rs and stmt at once, so a fully drained
                    // iterator holds no resources.
                    notRead = false;
                    hasNextRow = false;
                    currentData = null;
                    rs.close();
                    rs = null;
                    stmt.close();
                    stmt = null;
                }
            }
        }
        catch (SQLException ex)
        {
            // A read failure ends the iteration: resources are released and the error is
            // rethrown unchecked.
            cleanup();
            throw new IllegalStateException("failed reading result rows", ex);
        }
        return hasNextRow;

    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public DataInterface next()
    {
        // Returns null rather than throwing NoSuchElementException when no rows remain.
        if (hasNext())
        {
            // will cause hasNext to refete from the result set;
            notRead = true;
            hasNextRow = false;
        }
        return currentData;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
     // ignore

    }

}
