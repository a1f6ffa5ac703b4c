/*
 * Writes synchronization changes straight into a destination table over a JDBC connection taken
 * from the destination node's pool. openTransaction borrows the connection and turns off
 * auto-commit, insert, update, delete and deleteAll then run SQL on it, and commitTransaction or
 * cancelTransaction ends the work and hands the connection back through cleanup. The field dst is
 * the shared state: it is non-null only while a transaction is open, and every data method uses it
 * without checking. getDstMaxUpdateTime and countAll read the table on that same connection.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.Config.TableConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;

public class DstJDBCDbAccess extends JDBCDbAccess implements DstDbAccessInterface {
	private static Logger logger =
		LogService.loadLogger(
			"com.sydalia.shared.sync",
			null,
			"IN",
			"INBA",
			null,
			null,
			false, "infra.sync");
	/**
	 * Connection borrowed in openTransaction and returned in cleanup; null means no transaction is
	 * open.
	 */
	protected Connection dst;
	protected boolean dstReadOnly = false;
	/**
	 * Auto-commit mode the pooled connection had before openTransaction changed it, so cleanup can
	 * put it back.
	 */
	protected boolean dstAutoCommit = true;

	/**
	 * Constructor for DstJDBCDbAccess.
	 * @param _tc the configuration of the table used in the synchronization.
	 */
	public DstJDBCDbAccess(TableConfig _tc) throws PssInternalException {
		super(_tc);
	}

	/* 
	 * @see DstDbAccessInterface#cleanup()
	 */
	public void cleanup() throws PssInternalException {
	    try 
	    {
			// Returns nothing when no connection is held, so a second call after commit or
			// rollback does nothing.
			if(cm != null && dst != null)
    		{	
				// Restores the saved auto-commit mode before the connection goes back to the pool,
				// so the next borrower does not get a connection left in manual-commit mode.
				dst.setAutoCommit(dstAutoCommit);
				cm.freeConnection(tc.getDstNode().getConnectionPool(),dst);		
				dst = null;
    		}
		} catch (SQLException e) {
			throw new InfraException(e,"sync error");
		}
	}

	/* 
	 * @see DstDbAccessInterface#openTransaction()
	 */
	public void openTransaction() throws PssInternalException {
		// Only one transaction at a time: a second open without commit or cancel fails rather than
		// leaking the first connection.
		if(dst!=null)
			throw new InfraException(null,"Can't open transaction (Opened transaction already exists)");
		try 
		{
			dst = cm.getConnection(tc.getDstNode().getConnectionPool());
			dstReadOnly = dst.isReadOnly();
			dstAutoCommit = dst.getAutoCommit();
			// Turns auto-commit off so that every statement up to commitTransaction or
			// cancelTransaction lands as one unit.
			dst.setAutoCommit(false);
		} catch (SQLException e) {
			throw new InfraException(e,"sync error");
		} catch (ConnectionPoolException e) {
			throw new InfraException(e,"sync error");
		}

	}

	/* 
	 * @see DstDbAccessInterface#commitTransaction()
	 */
	public void commitTransaction() throws PssInternalException {
		if(dst==null)
			throw new InfraException(null,"Can't commit transaction (There is no opened transaction)");
		try 
		{
			dst.commit();
			// The connection is released only after a successful commit; if commit throws, dst
			// stays set and the caller must still cancel.
			cleanup();
		} catch (SQLException e) {
			throw new InfraException(e,"sync error");
		}

	}

	/* 
	 * @see DstDbAccessInterface#cancelTransaction()
	 */
	public void cancelTransaction() throws PssInternalException {
        // Cancelling with no open transaction does nothing and does not throw.
        if(dst != null)
		{		
	        try
	        {
		        dst.rollback();
		        cleanup();
	        }
			catch(SQLException ex){throw new InfraException(ex,"sync error");}
		}
	}

	/* 
	 * @see DstDbAccessInterface#getDstMaxUpdateTime()
	 */
	public Timestamp getDstMaxUpdateTime() throws PssInternalException
	{
		Timestamp ret=null;
		StringBuilder sSql=new StringBuilder();
		sSql.append("select max(");
		sSql.append(tc.getDstNode().getUpdateTimeField());
		sSql.append(")  as maxTime from ");
		sSql.append(tc.getDstNode().getTableName());
        
		Statement stmt=null;
		ResultSet rs=null;
		try
		{
			stmt=dst.createStatement();
			rs=stmt.executeQuery(sSql.toString());
			if(rs.next())
			{
				ret=rs.getTimestamp(1);	
			}
			// An empty table, or one whose update-time column is all null, gives max() = null, so
			// the epoch (time 0) is returned and callers never get null.
			if(ret==null)
				ret=new Timestamp(0);
		}
		catch(SQLException ex){throw new InfraException(ex,"sync error");}
		finally
		{
			closeRs(rs);
			closeStmt(stmt);
		}
		
		return ret;
	}

	/* 
	 * @see DstDbAccessInterface#setDstMaxUpdateTime(Timestamp)
	 */
	public void setDstMaxUpdateTime(Timestamp ts)
	{
	
	}

	/* 
	 * @see DstDbAccessInterface#insert(DataInterface)
	 */
	public int insert(DataInterface data) throws PssInternalException {
		StringBuilder sSql=new StringBuilder();
			
		PreparedStatement stmt=null;
		
        try 
        {
	        // Builds a conditional insert so an existing key adds no row. The inner "select max(1)
	        // ... where 0=1" always returns exactly one row, because an aggregate over no rows
	        // still gives one row. That row drives the outer select once, and the not-exists test
	        // on the key columns then lets it through only when no row with this key exists. For
	        // columns a,b and key id the shape is: insert into T(a,b) select ?,? from (select
	        // max(1) as c1 from T where 0=1) T where not exists (select 1 from T where <key on
	        // id>).
	        sSql.append("insert into ");
	        sSql.append(tc.getDstNode().getTableName());
	        sSql.append("(");
	        sSql.append(printList(tc.getColumnsNode().getDstIter()));
	        sSql.append(") ");
	        sSql.append("select ");
	        sSql.append(printQuestionsList(data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator()));
	        sSql.append(" from (");
	        sSql.append("select max(1) as c1 from ");
	        sSql.append(tc.getDstNode().getTableName());
	        sSql.append(" where 0=1) ");
	        sSql.append(tc.getDstNode().getTableName());
	        sSql.append(" where not exists (select 1 from ");
	        sSql.append(tc.getDstNode().getTableName());
	        sSql.append(" where ");
	        sSql.append(printWhereListAndQuestion(tc.getPKNode().getDstIter(),data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator()));
	        sSql.append(")");
	        
	        logger.fine("performing insert: "+sSql.toString());
	        stmt= dst.prepareStatement(sSql.toString());
			// Column values are bound before key values because the column placeholders come first
			// in the SQL text. Each getFieldsValues call gives a fresh iterator, since an iterator
			// can be walked only once.
			bindParams(stmt, data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator(), data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator());
			int affected = stmt.executeUpdate();
			stmt.close();
			// When the key already exists the insert affects 0 rows, so checkAffected logs it and
			// 0 is returned; no exception is thrown.
			checkAffected(affected, sSql.toString(), data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator(), data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator());
			return affected;
		} catch (SQLException ex) {
			closeStmt(stmt);
			throw new InfraException(ex,"sync error");
		}

	}

	/* 
	 * @see DstDbAccessInterface#update(DataInterface)
	 */
	public int update(DataInterface data) throws PssInternalException {
		StringBuilder sSql=new StringBuilder();

		PreparedStatement stmt=null;
	
	    try 
	    {
			sSql.append("update ");
			sSql.append(tc.getDstNode().getTableName());
			sSql.append(" set ");
			// The same column-then-key order is used here: set placeholders first, where
			// placeholders second, which matches the bind order below.
			sSql.append(printListAndQuestion(tc.getColumnsNode().getDstIter() ,data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator()));
			sSql.append(" where ");
			sSql.append(printWhereListAndQuestion(tc.getPKNode().getDstIter(),data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator()));
				
			stmt= dst.prepareStatement(sSql.toString());
			bindParams(stmt, data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator(), data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator());
			int affected = stmt.executeUpdate();
			stmt.close();
			// An update that matches no row (affected 0) or several rows is only logged and
			// returns that count.
			checkAffected(affected, sSql.toString(), data.getFieldsValues(tc.getColumnsNode().getSourceIter()).iterator(), data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator());
			return affected;
		} catch (SQLException ex) {
			closeStmt(stmt);
			throw new InfraException(ex,"sync error");
		}

	}

	/* 
	 * @see DstDbAccessInterface#delete(DataInterface)
	 */
	public int delete(DataInterface data) throws PssInternalException {
		StringBuilder sSql=new StringBuilder();
	    
		PreparedStatement stmt=null;

	    try 
	    {
	        sSql.append("delete from ");
	        sSql.append(tc.getDstNode().getTableName());
	        sSql.append(" where ");
	        sSql.append(printWhereListAndQuestion(tc.getPKNode().getDstIter(),data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator()));

	        stmt= dst.prepareStatement(sSql.toString());
	        // Only key values are bound. The result is not passed to checkAffected, so deleting a
	        // missing row silently returns 0.
	        bindParams(stmt, data.getFieldsValues(tc.getPKNode().getSourceIter()).iterator());
	        int affected = stmt.executeUpdate();
			stmt.close();
			return affected;
		} catch (SQLException ex) {
			closeStmt(stmt);
			throw new InfraException(ex,"sync error");
		}

	}

	/* 
	 * @see DstDbAccessInterface#deleteAll()
	 */
	public int deleteAll() throws PssInternalException {
		String sSql;  
	    
		Statement stmt=null;

	    try 
	    {
	        // Removes every row with no where clause; the statement has no parameters, so a plain
	        // Statement is used.
	        sSql = "delete from " + tc.getDstNode().getTableName();
	        stmt= dst.createStatement();
	        int affected = stmt.executeUpdate(sSql);
			stmt.close();
			return affected;
		} catch (SQLException ex) {
			closeStmt(stmt);
			throw new InfraException(ex,"sync error");
		}

	}
    /**
     * Logs, at config level with a fixed report id, any statement whose row count is not exactly
     * 1. The log entry carries the source and destination handler, table and pool, plus the
     * destination alias ("none" when unset). It never throws, so callers go on regardless.
     */
    public void checkAffected(int affected, String sql, Iterator<?> fields1, Iterator<?> fields2){
        if (affected == 1)
        {
            return;
        }
        String repId = "1001100";
        String msg = "expected affected rows was one, but affected is (" + affected + ")" + " sql to run was:~" + sql + "~fields: " + showFields(fields1) + showFields(fields2);
        String alias = tc.getDstNode().getAlias();
        if (alias == null)
        {
            alias = "none";
        }
        Object[] parms = new Object[]{
        	tc.getSrcNode().getHandlerName(),
        	tc.getSrcNode().getTableName(),
        	tc.getSrcNode().getConnectionPool(),
        	tc.getDstNode().getHandlerName(),
        	tc.getDstNode().getTableName(),
        	tc.getDstNode().getConnectionPool(),
        	alias,
        	msg
        };
        logger.config(repId, msg, parms);
    }
    /**
     * Joins the values with a comma after each one, for example 5 and null give "5,null,"; a null
     * iterator gives "".
     */
    public String showFields(Iterator<?> fields){
        if (fields == null)
        {
            return "";
        }
        StringBuilder out = new StringBuilder();
        while(fields.hasNext())
        {
            Object field = fields.next();
            if (field != null && field.toString() != null)
            {
                out.append(field.toString());
            }
            else
            {
                out.append("null");
            }
            out.append(",");
        }
        return out.toString();
    }
	/* 
	 * @see DstDbAccessInterface#countAll(boolean)
	 */
	public Integer countAll(boolean includeDeleted) throws PssInternalException {
		PreparedStatement stmt=null;
	    try 
	    {
			StringBuilder sSql=new StringBuilder();
			sSql.append("select count(*) from ");
			sSql.append(tc.getDstNode().getTableName());
			// Without deleted rows the query becomes "... where <deleted field>='F'", so only rows
			// flagged 'F' are counted.
			if(!includeDeleted)
				sSql.append(" where ");
			if(!includeDeleted)
			{
				sSql.append(tc.getDstNode().getDeletedField());
				sSql.append("='F'");
			}
			stmt = dst.prepareStatement(sSql.toString());
			ResultSet rs = stmt.executeQuery();
			// count(*) always returns one row, so next() is not checked.
			rs.next();
			int amount = rs.getInt(1);
			stmt.close();
			return new Integer(amount);	    	
		} catch (SQLException ex) {
			if(stmt != null)
				closeStmt(stmt);
			throw new InfraException(ex,"sync error");
		}
	}
	
	protected String getConnectionPoolName()
	{
		return tc.getDstNode().getConnectionPool();
	}
}
