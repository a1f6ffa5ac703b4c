/*
 * Reads and writes the last synchronized update time for one source/destination pairing, kept as a
 * row in PS_INSY_SYNC_MANAGER keyed by source handler, destination handler, source table and
 * destination table. openTransaction takes a pooled connection and turns auto-commit off.
 * setLastUpdateTime holds a new time in memory, and commitTransaction writes it with
 * storeLastUpdateTime, commits and releases the connection through cleanup; cancelTransaction
 * rolls back and releases instead. Every SQL method uses the connection field, so openTransaction
 * must run first. A missing row is reported as an epoch-zero timestamp, and storeLastUpdateTime
 * uses that value to choose between an insert and an update.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class SyncTimeMgr extends JDBCDbAccess
{
	/**
	 * Set once in the constructor and used both to take the connection and to hand it back.
	 */
	private String m_connectionPool;
	/**
	 * Held only in memory until storeLastUpdateTime or updateLastUpdateTime writes it; null means
	 * storeLastUpdateTime has nothing to write.
	 */
	private Timestamp lastUpdateTime;
	
	boolean conReadOnly=false;
	/**
	 * Captured from the connection in openTransaction and put back in cleanup, so the pooled
	 * connection returns with the auto-commit setting it came with.
	 */
	boolean conAutoCommit=true;
	/**
	 * Null until openTransaction and again after cleanup; getLastUpdateTime and both writers call
	 * it directly.
	 */
	Connection con;

	public SyncTimeMgr(TableConfig _tc) throws PssInternalException
	{
		super(_tc);
		m_connectionPool = I3DbQuery.getPoolName();
	}
	
	/**
	 * Builds a max() query over the rows matching the four key columns. A null key becomes "is
	 * null", because "= null" would match no row in SQL. The four methods that touch
	 * lastUpdateTime share the instance lock, and storeLastUpdateTime can call this method while
	 * holding that lock because Java monitors are reentrant.
	 */
	public synchronized Timestamp getLastUpdateTime() throws PssInternalException
	{
		Timestamp ret=null;
		StringBuilder sSql = new StringBuilder();
		sSql.append("select max(INSY_UPDATE_TIME)  as maxTime from PS_INSY_SYNC_MANAGER ");
		sSql.append("where INSY_SRC_HANDLER ");
		if(tc.getSrcNode().getHandlerName()!=null)
        {
            sSql.append(" = '");
            sSql.append(tc.getSrcNode().getHandlerName());
            sSql.append("'");
        }
        else
        {
            sSql.append(" is null ");
        }


        sSql.append(" and INSY_DST_HANDLER");
		if(tc.getDstNode().getHandlerName()!=null)
        {
            sSql.append(" = '");
            sSql.append(tc.getDstNode().getHandlerName());
            sSql.append("'");
        }
        else
        {
            sSql.append(" is null ");
        }

        sSql.append(" and INSY_SRC_TABLE ");
		// The four key conditions are built the same way here and in both writers, including
		// passing the source table through getSqlSafeTable. Keep them in step, or a written row
		// would not be found by this query.
		if(getSqlSafeTable(tc.getSrcNode().getTableName())!=null)
        {
            sSql.append(" = '");
            sSql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
            sSql.append("'");
        }
        else
        {
            sSql.append(" is null ");
        }

        sSql.append(" and INSY_DST_TABLE ");
        if(tc.getDstNode().getTableName()!=null)
        {
            sSql.append(" = '");
            sSql.append(tc.getDstNode().getTableName());
            sSql.append("'");
        }
        else
        {
            sSql.append(" is null ");
        }
        SyncLogger.getLogger().fine("check destination update time\n"+sSql.toString());

		Statement stmt=null;
		ResultSet rs=null;
		try
		{
			stmt = con.createStatement();
			rs = stmt.executeQuery(sSql.toString());
			if(rs.next())
			{
				ret = rs.getTimestamp(1);
			}
            // No matching row, or a null max, yields the epoch-zero sentinel, so callers can use
            // getTime() without a null check.
            if(ret==null)
            {
                ret=new Timestamp(0);
            }
		}
		catch(SQLException e)
		{
			throw new InfraException(e, "sync error");
		}
		finally
		{
			closeRs(rs);
			closeStmt(stmt);
		}
		SyncLogger.getLogger().fine("check destination update time result GMT"+PsDateFormat.formatGMT(ret));
		return ret;
	}

	/**
	 * Only records the value in memory; nothing reaches the database until storeLastUpdateTime
	 * runs, normally from commitTransaction.
	 */
	public synchronized int setLastUpdateTime(Timestamp _lastUpdateTime)
	{
		lastUpdateTime=_lastUpdateTime;
		return 1;
	}
	
	/**
	 * Writes the held time only if it moves the stored time forward. If the stored time is 1000 ms
	 * and the held time is 2000 ms, the matching row is updated and the row count is returned. If
	 * nothing is stored, a row is inserted. If no time is held, 1 is returned without any SQL.
	 */
	public synchronized int storeLastUpdateTime() throws PssInternalException
	{
		PreparedStatement stmt = null;
		StringBuilder sSql = new StringBuilder();
		try
		{
			if(lastUpdateTime==null)
			{
				return 1;
			}
            Timestamp ts = getLastUpdateTime();
            // Never moves the stored time backward: a stored 2000 ms against a held 1500 ms, or an
            // equal value, returns 1 with no write.
            if(ts.getTime()>=lastUpdateTime.getTime())
            {
                return 1;
            }
			// Epoch zero is what getLastUpdateTime returns when no row matches, so this branch
			// inserts a new row and the other branch updates the existing one.
			if(ts.equals(new Timestamp(0)))
			{
				//INSERT
				sSql = new StringBuilder();
				sSql.append("insert into PS_INSY_SYNC_MANAGER (INSY_SRC_HANDLER , INSY_DST_HANDLER , ");
				sSql.append("INSY_SRC_TABLE , INSY_DST_TABLE , INSY_UPDATE_TIME) ");
				sSql.append("values ( ");
				if(tc.getSrcNode().getHandlerName()!=null)
                {
                    sSql.append("'");
                    sSql.append(tc.getSrcNode().getHandlerName());
                    sSql.append("' ,");
                }
                else
                {
                    // Concatenating null gives the text "null ,", which inserts a SQL NULL; the
                    // "is null" tests in the queries match that NULL.
                    sSql.append(null+" ,");
                }
                if(tc.getDstNode().getHandlerName()!=null)
                {
                    sSql.append("'");
                    sSql.append(tc.getDstNode().getHandlerName());
                    sSql.append("' ,");
                }
                else
                {
                    sSql.append(null+" ,");
                }
				if(getSqlSafeTable(tc.getSrcNode().getTableName())!=null)
                {
                    sSql.append("'");
                    sSql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
                    sSql.append("' ,");
                }
                else
                {
                    sSql.append(null+" ,");
                }

                if(tc.getDstNode().getTableName()!=null)
                {
                    sSql.append("'");
                    sSql.append(tc.getDstNode().getTableName());
                    sSql.append("' ,");
                }
                else
                {
                    sSql.append(null+" ,");
                }
				// Both branches leave the timestamp as the only bind parameter, at index 1, so the
				// same setTimestamp call serves the insert and the update.
				sSql.append(" ? ) ");
				
			}
			else
			{
				sSql = new StringBuilder();
				sSql.append("update PS_INSY_SYNC_MANAGER ");
				sSql.append(" set INSY_UPDATE_TIME =?");
				sSql.append(" where INSY_SRC_HANDLER ");
				if(tc.getSrcNode().getHandlerName()!=null)
                {
                    sSql.append(" = '");
                    sSql.append(tc.getSrcNode().getHandlerName());
                    sSql.append("'");
                }
                else
                {
                    sSql.append(" is null ");
                }
                sSql.append(" and INSY_DST_HANDLER ");
                if(tc.getDstNode().getHandlerName()!=null)
                {
                    sSql.append(" = '");
                    sSql.append(tc.getDstNode().getHandlerName());
                    sSql.append("'");
                }
                else
                {
                    sSql.append(" is null ");
                }
				sSql.append(" and INSY_SRC_TABLE ");
				if(getSqlSafeTable(tc.getSrcNode().getTableName())!=null)
                {
                    sSql.append(" = '");
                    sSql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
                    sSql.append("'");
                }
                else
                {
                    sSql.append(" is null ");
                }
				sSql.append(" and INSY_DST_TABLE ");
				if(tc.getDstNode().getTableName()!=null)
                {
                    sSql.append(" = '");
                    sSql.append(tc.getDstNode().getTableName());
                    sSql.append("'");
                }
                else
                {
                    sSql.append(" is null ");
                }
			}
			
			stmt = con.prepareStatement(sSql.toString());
			stmt.setTimestamp(1,lastUpdateTime);
			int effected = stmt.executeUpdate();
			// On success the statement is closed here; on SQLException the catch closes it before
			// wrapping the error.
			stmt.close();
			return effected;
		}
		catch (SQLException ex)
		{
			closeStmt(stmt);
			throw new InfraException(ex, "sync error");
		}
	}

	/**
	 * Unlike storeLastUpdateTime, it always issues an update, with no forward-only check and no
	 * insert. It returns 0 when no row matches. A null held time is replaced by epoch zero and
	 * kept in the field, so a later storeLastUpdateTime sees a non-null value.
	 */
	public synchronized int updateLastUpdateTime() throws PssInternalException
	{
  		PreparedStatement stmt = null;
		StringBuilder sSql = new StringBuilder();
		try
		{
			if(lastUpdateTime==null)
			{
			   lastUpdateTime = new Timestamp(0);
            }

            sSql = new StringBuilder();
            sSql.append("update PS_INSY_SYNC_MANAGER ");
            sSql.append(" set INSY_UPDATE_TIME =?");
            sSql.append(" where INSY_SRC_HANDLER ");
            if(tc.getSrcNode().getHandlerName()!=null)
            {
                sSql.append(" = '");
                sSql.append(tc.getSrcNode().getHandlerName());
                sSql.append("'");
            }
            else
            {
                sSql.append(" is null ");
            }
            sSql.append(" and INSY_DST_HANDLER ");
            if(tc.getDstNode().getHandlerName()!=null)
            {
                sSql.append(" = '");
                sSql.append(tc.getDstNode().getHandlerName());
                sSql.append("'");
            }
            else
            {
                sSql.append(" is null ");
            }
            sSql.append(" and INSY_SRC_TABLE ");
            if(getSqlSafeTable(tc.getSrcNode().getTableName())!=null)
            {
                sSql.append(" = '");
                sSql.append(getSqlSafeTable(tc.getSrcNode().getTableName()));
                sSql.append("'");
            }
            else
            {
                sSql.append(" is null ");
            }
            sSql.append(" and INSY_DST_TABLE ");
            if(tc.getDstNode().getTableName()!=null)
            {
                sSql.append(" = '");
                sSql.append(tc.getDstNode().getTableName());
                sSql.append("'");
            }
            else
            {
                sSql.append(" is null ");
            }

			stmt = con.prepareStatement(sSql.toString());
			stmt.setTimestamp(1,lastUpdateTime);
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


    /**
     * Runs the table name through EnhancedString.replaceAll with a single quote and a double
     * quote. It is used for the source table in all three queries, so the same text is written and
     * matched.
     */
    private String getSqlSafeTable(String tableName)
    {
        return new EnhancedString(tableName).replaceAll("'","\"");
    }


    /**
     * Does nothing unless a connection is held. It restores auto-commit, hands the connection back
     * to its pool and clears the field, so a second call, or a cancel after a commit, does
     * nothing.
     */
    public void cleanup() throws PssInternalException
	{
		try{
			if(cm!=null && con!=null)
			{
				con.setAutoCommit(conAutoCommit);
                cm.freeConnection(m_connectionPool,con);
				con=null;
			}
		}catch(SQLException e){
			throw new InfraException(e, "sync error");
		}
	}

	/**
	 * Records the connection's read-only and auto-commit settings before turning auto-commit off,
	 * so the time written by commitTransaction is committed explicitly. Both failure types are
	 * wrapped the same way.
	 */
	public void openTransaction() throws PssInternalException
	{
		try
		{
			con = cm.getConnection(m_connectionPool);
			conReadOnly = con.isReadOnly();
			conAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "sync error");
		}	
		catch(SQLException e)
		{
			throw new InfraException(e, "sync error");
		}	
	}

	public void commitTransaction() throws PssInternalException
	{
		try{
 			// The time is written before the commit so that the write is part of the same
 			// transaction; cleanup then releases the connection.
 			storeLastUpdateTime();
			con.commit();
			cleanup();
		}catch(SQLException e){
			throw new InfraException(e, "sync error");
		}	
	}

	public void cancelTransaction() throws PssInternalException
	{
		try{
			// A null connection means no transaction is open or it was already released, so there
			// is nothing to roll back.
			if(con!=null)
			{
 				con.rollback();
				cleanup();
			}
		}catch(SQLException e){
			throw new InfraException(e, "sync error");
		}	
	}

    /**
     * Returns the pool name fixed in the constructor.
     */
    protected String getConnectionPoolName()
    {
        return m_connectionPool;
    }
}
