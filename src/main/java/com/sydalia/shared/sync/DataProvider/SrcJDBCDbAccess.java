/*
 * Reads and purges rows of the source table over JDBC, building its SQL from the table config: the
 * source node gives the table name and the update-time, create-time and deleted-flag columns, the
 * columns node gives the selected columns, and the optional where text narrows every query. A
 * caller must call openTransaction first, because every query method uses the connection it takes
 * from the source node's pool. commitTransaction or cancelTransaction then ends the work and
 * returns that connection through cleanup. Row queries return a JDBCResultSetIterator that owns
 * the statement and result set from then on, while the other queries close their statements
 * themselves.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.SyncNode;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.SyncLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;

/**
 * SrcJDBCDbAccess class is the jdbc implentaion of the src db access interface.<br>
 * all the work is made with the Src node jdbc connectuion.<br>
 *
 */
public class SrcJDBCDbAccess extends JDBCDbAccess implements SrcDbAccessInterface
{
    /**
     * Connection held from openTransaction until cleanup; null means no transaction is open, and
     * the query methods then fail on it.
     */
    Connection src;
    /**
     * true if it is known for sure that the src connection is read only
     */
    boolean srcReadOnly = false;

    /**
     * constructor<br>
     * save the tableConfig<br>
     * and get the connection manager instance
     *
     * @param _tc
     *            the table config for the src and dst
     * @throws PssInternalException
     *             on errors
     */
    public SrcJDBCDbAccess(TableConfig _tc) throws PssInternalException
    {
        super(_tc);
    }// SrcJDBCDbAccess

    /**
     * Gives the connection back to the source pool and clears it, so a later openTransaction can
     * proceed; with no connection held it does nothing.
     */
    public void cleanup() throws PssInternalException
    {
        if (cm != null && src != null)
        {
            cm.freeConnection(tc.getSrcNode().getConnectionPool(), src);
            src = null;
        }
    }

    public void openTransaction() throws PssInternalException
    {
        // Only one transaction per object: a second open without commit or cancel is refused.
        if (src != null)
        {
            throw new InfraException(null,
                    "Can't open transaction (Opened transaction already exists)");
        }
        try
        {
            src = cm.getConnection(tc.getSrcNode().getConnectionPool());
            // Records whether the connection reports itself read only, at the moment it is taken.
            srcReadOnly = src.isReadOnly();
        }
        catch (ConnectionPoolException e)
        {
            throw new InfraException(e, "sync error");
        }
        catch (SQLException e)
        {
            throw new InfraException(e, "sync error");
        }
    }// openTransaction

    public void commitTransaction() throws PssInternalException
    {
        if (src == null)
        {
            throw new InfraException(null,
                    "Can't commit transaction (There is no opened transaction)");
        }
        try
        {
            // If commit throws, cleanup is skipped and src stays set, so cancelTransaction can
            // still roll back and free the connection.
            src.commit();
            cleanup();
        }
        catch (SQLException e)
        {
            throw new InfraException(e, "sync error");
        }
    }// commit

    public void cancelTransaction() throws PssInternalException
    {
        // Cancelling with no open transaction is a no-op; the finally frees the connection even
        // when rollback fails.
        if (src != null)
        {
            try
            {
                src.rollback();
            }
            catch (SQLException e)
            {
                throw new InfraException(e, "sync error");
            }
            finally
            {
                cleanup();
            }
        }
    }// cancel

    public Timestamp getSrcMaxUpdateTime() throws PssInternalException
    {
        Timestamp ret = null;
        // For update column UPD and table T this gives "select max(UPD)  as maxTime from T".
        String sSql = "select max(" + tc.getSrcNode().getUpdateTimeField() + ")" +
               "  as maxTime "+
               "from " + tc.getSrcNode().getTableName();
        SyncLogger.getLogger().finest("sql is : \n" + sSql);
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = src.createStatement();
            rs = stmt.executeQuery(sSql);
            // get the first from the ResultSet
            if (rs.next())
            {
                ret = rs.getTimestamp(1);
            }
            // to handle null pointer exception (or no results from the query)
            if (ret == null)
            {
                // max over an empty table yields SQL NULL, read as null, so the result falls back
                // to time 0.
                ret = new Timestamp(0);
            }
        }
        catch (SQLException e)
        {
            throw new InfraException(e, "sync error");
        }
        finally
        {
            closeRs(rs);
            closeStmt(stmt);
        }
        SyncLogger.getLogger().finest("result is : \n" + ret.toString());
        return ret;
    }

    public Iterator<DataInterface> getAllRows() throws PssInternalException
    {
        // The no-argument form keeps rows whose deleted flag is set.
        return getAllRows(true);
    }

    public Iterator<DataInterface> getAllRows(boolean includeDeleted)
            throws PssInternalException
    {
        ResultSet rs = null;
        Statement stmt = null;
        try
        {
            StringBuilder sSql = new StringBuilder("select " +
                    printList(tc.getColumnsNode().getSourceIter()) +
                    " from " + tc.getSrcNode().getTableName());

            if (!includeDeleted)
            {
                // The deleted-flag clause opens the where, so the config where text below joins
                // with " and " only in that case.
                sSql.append(" where " + tc.getSrcNode().getDeletedField() + " ='F'" );
            }
            if (tc.getWhere() != null)
            {
                sSql.append((!includeDeleted ? " and " : " where ") + tc.getWhere());
            }
            String stringSql = sSql.toString();
            SyncLogger.getLogger().fine(stringSql);
            // On success the statement and result set are not closed here; the returned iterator
            // closes them when rows run out or on its cleanup.
            stmt = src.createStatement();
            rs = stmt.executeQuery(stringSql);

            // return a resultset iterator for the result set
            return new JDBCResultSetIterator(stmt, rs);
        }
        catch (SQLException ex)
        {
            // if an exception was thrown close the stmt and rs
            closeRs(rs);
            closeStmt(stmt);
            throw new InfraException(ex, "sync error");
        }
    }

    /**
     * get all the rows (Iterator) from src that the update time is after given
     * time.<br>
     * note - the update time is the system time when the update was made in the
     * src table.
     * @param afterTime
     * @return
     * @throws PssInternalException
     */
    public Iterator<DataInterface> getUpdatedRows(Timestamp afterTime) throws PssInternalException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String where = tc.getWhere();
            SyncNode srcNode = tc.getSrcNode();
            // Rows come oldest first by create time when that column is configured, otherwise by
            // update time.
            String orderBy = srcNode.getCreateTimeField();
            if (orderBy == null)
            {
                orderBy = srcNode.getUpdateTimeField();
            }
            // For update column UPD, table T, columns a,b and where "x=1": "select a,b from T
            // where UPD>? and x=1 order by UPD asc ".
            String sSql = "select " + printList(tc.getColumnsNode().getSourceIter()) +
                    " from " + srcNode.getTableName() +
                    " where " + srcNode.getUpdateTimeField() + ">?" +
                    (where != null ? (" and " + where) : "") +
                    " order by " +  orderBy + " asc ";
            SyncLogger.getLogger().fine(sSql);

            stmt = src.prepareStatement(sSql);
            // The only bind variable; the strict ">" excludes rows whose update time equals
            // afterTime.
            stmt.setTimestamp(1, afterTime);

            rs = stmt.executeQuery();
            return new JDBCResultSetIterator(stmt, rs);
        }
        catch (SQLException ex)
        {
            // if an exception was thrown close the stmt and rs
            closeRs(rs);
            closeStmt(stmt);
            throw new InfraException(ex, "sync error");
        }
    }// getUpdated

    public int purgeDeleted(Timestamp to) throws PssInternalException
    {
        PreparedStatement stmt = null;
        try
        {
            String where = tc.getWhere();
            // Deletes rows flagged 'T' whose update time is strictly before the bound time; the
            // where text is wrapped in parentheses so an "or" inside it cannot widen the delete.
            String sSql = "delete from " + tc.getSrcNode().getTableName() +
            " where " + tc.getSrcNode().getDeletedField() + "='T'" +
            " and " + tc.getSrcNode().getUpdateTimeField() + "<?" +
            (where != null ? (" and (" + where + ")") : "");

            stmt = src.prepareStatement(sSql);
            stmt.setTimestamp(1, to);

            // Returns the driver's affected-row count; no commit happens here, so the delete takes
            // effect with commitTransaction.
            int effected = stmt.executeUpdate();
            stmt.close();
            return effected;
        }
        catch (SQLException ex)
        {
            closeStmt(stmt);
            throw new InfraException(ex, "sync error");
        }
    }

    public Integer countAll(boolean includeDeleted) throws PssInternalException
    {
        Statement stmt = null;
        try
        {
            StringBuilder sSql = new StringBuilder(
                    "select count(*) as AMOUNT from " +
                    tc.getSrcNode().getTableName() + " ");
            // A where keyword is added only when some clause follows: with includeDeleted true and
            // no where text the query counts every row of the table.
            if ((!includeDeleted) || (tc.getWhere() != null))
            {
                sSql.append(" where ");
            }
            if (!includeDeleted)
            {
                sSql.append(tc.getSrcNode().getDeletedField()+ "='F'");
            }
            if (tc.getWhere() != null)
            {
                if (!includeDeleted)
                {
                    // With includeDeleted false and where "x=1", for deleted column DEL, this
                    // yields "where DEL='F' and x=1".
                    sSql.append(" and ");
                }
                sSql.append(tc.getWhere());
            }

            stmt = src.createStatement();
            ResultSet rs = stmt.executeQuery(sSql.toString());
            // count(*) without group by returns exactly one row, so next() is not checked.
            rs.next();
            int amount = rs.getInt(1);
            // Closing the statement also closes its result set under JDBC, so rs needs no close of
            // its own.
            stmt.close();
            return new Integer(amount);
        }
        catch (SQLException ex)
        {
            if (stmt != null)
            {
                closeStmt(stmt);
            }
            throw new InfraException(ex, "sync error");
        }
    }

    protected String getConnectionPoolName()
    {
        // Used by isValid to check that the source node's pool is defined in the connection
        // manager.
        return tc.getSrcNode().getConnectionPool();
    }
}// SrcJDBCDbAccess
