/*
 * Reads rows and metadata from the source table over a pooled JDBC connection held between
 * openTransaction and commitTransaction or cancelTransaction. Each query builds SQL from
 * TableConfig (column list, table name, deleted flag, update-time field and an optional extra
 * where clause) and runs it through a StatementWrapper on that held connection. Row-returning
 * queries hand the live statement and result set to a JDBCResultSetIterator, which then owns
 * closing them, while scalar queries close their statement themselves. Queries therefore belong
 * between opening a transaction and the commit or cancel that returns the connection to the pool.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.infra.db.manage.StatementWrapper;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.SyncNode;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;

public class SrcJDBCDbAccess extends JDBCDbAccess implements  SrcDbAccessInterface 
{
	  public SrcJDBCDbAccess(TableConfig _tc) throws PssInternalException
	  {
	  	super(_tc);
	  }      
	  
	  public void cleanup() throws PssInternalException
	  {
		// Safe to call repeatedly: after the connection is returned to the pool, src is null and
		// later calls do nothing.
		if(cm==null || src==null) return; 
		cm.freeConnection(tc.getSrcNode().getConnectionPool(),src);
		src=null;
	  }
	  
	  public void openTransaction() throws PssInternalException
	  {
	  	// A second open without commit or cancel is rejected, so one instance holds at most one
	  	// pooled connection.
	  	if (src!=null) {
	  		throw new InfraException(null, "Can't open transaction (Opened transaction already exists)");	
	  	}
		try
		{
			src = cm.getConnection(tc.getSrcNode().getConnectionPool());
			((ConnectionTimestamp)src).setActivatePres(true);
		}catch(Exception e)
		{
			throw new InfraException(e, "sync error");
		}		  
	  }
	    
	  public void commitTransaction() throws PssInternalException 
	  {
	  	if (src==null) {
	  		throw new InfraException(null, "Can't commit transaction (There is no opened transaction)");
	  	}
		try {
	  		// If commit throws, cleanup is skipped and the connection stays held;
	  		// cancelTransaction will then roll back and free it.
	  		src.commit();
	  		cleanup();
		}catch(SQLException e)
		{
			throw new InfraException(e, "sync error");
		}		  
	  }
	  
	  public void cancelTransaction() throws PssInternalException 
	  {
	  	// With no open transaction this does nothing; otherwise the finally block returns the
	  	// connection to the pool even when rollback fails.
	  	if (src!=null) {
	  		try {
	  			src.rollback();
			}catch(SQLException e)
			{
				throw new InfraException(e, "sync error");
			}finally
			{
				cleanup();
			}		  
		}
	  }
		  	    	    	
	  public Timestamp getSrcMaxUpdateTime() throws PssInternalException
	  {
	      Timestamp ret = null;
	      ResultSet rs = null;
	      
		  String sql = "select max("+tc.getSrcNode().getUpdateTimeField()+") "+
			           " as maxTime "+
			           "from "+tc.getSrcNode().getTableNameForSubQueries();
		
		  SyncLogger.getLogger().finest("sql is : \n"+sql);
		  StatementWrapper statement = new StatementWrapper(cm,
		                                                    src,
				                           				    getConnectionPoolName(), 
				                                            sql);
		  try
		  {      	
		    rs = statement.query();

		    // max() yields one row whose value is SQL NULL when the table is empty.
		    if(rs.next()) ret = rs.getTimestamp(1);
		    
		    // Mapping an empty table to the epoch means the next getUpdatedRows(ret) returns every
		    // row whose update time is later than the epoch.
		    if(ret==null)  ret = new Timestamp(0); // 01 january 1970
		    
		  }
		  catch(SQLException e)
		  {
		   throw new InfraException(e, "sync error");
		  }
		  finally
		  {
		    closeRs(rs);
			statement.close();
		  }    
		  SyncLogger.getLogger().finest("result is : \n"+ret.toString());
		  return ret;  
	  }
	  
	  //getAllRows including rows marked as deleted
	  public Iterator<DataInterface> getAllRows() throws PssInternalException
	  {
	    return getAllRows(true);
	  }

	  //getAllRows with or without rows marked as deleted
	  public Iterator<DataInterface> getAllRows(boolean includeDeleted) throws PssInternalException
	  {
	    StringBuilder sSql = new StringBuilder("select "+
    		 				     printList(tc.getColumnsNode().getSourceIter()) +
    		 				     " from "+tc.getSrcNode().getTableNameForSubQueries());
	    if(!includeDeleted) //igdore rows marked to deletion (ongoing or otherwise)
	      sSql.append(" where "+tc.getSrcNode().getDeletedField()+" ='F'");
	      
	    // The extra condition starts the where clause when no deleted filter was added and is
	    // ANDed onto it otherwise; e.g. excluding deleted rows with where "x=1" yields "where
	    // DELETED='F' and x=1".
	    if(tc.getWhere() != null) sSql.append((includeDeleted ? " where " : AND)+ tc.getWhere());
	    
	    String stringSql = sSql.toString();
	    
	    SyncLogger.getLogger().fine(stringSql);
			    	 
	    StatementWrapper statement = new StatementWrapper(cm,
			                                              src,
			                         				  getConnectionPoolName(), 
			                                              stringSql);
	    ResultSet rs = null;
	    
	    try
	    {      
			rs = statement.query();
			// The statement and result set stay open here; the caller must drain the iterator or
			// call its cleanup to release them.
			return new JDBCResultSetIterator(statement.getStatement(), rs);
		}
		catch(Exception ex)
		{
		  // On failure nothing is handed to the caller, so both resources are closed before
		  // rethrowing.
		  closeRs(rs);
		  statement.close();
		  throw new InfraException(ex, "sync error");
		}
	  }
	    	    	
	  //from - bigger then from - cannot be equal			  
	  public Iterator<DataInterface> getUpdatedRows(Timestamp from) throws PssInternalException
	  {
	    String where = tc.getWhere();
	    SyncNode srcNode= tc.getSrcNode();
	  
        // Rows come back in creation order when a create-time field is configured, otherwise in
        // update-time order.
        String orderBy = srcNode.getCreateTimeField();
        if(orderBy==null) // no create-time, order by update-time
          orderBy = srcNode.getUpdateTimeField();
        // The comparison is strict, so a row updated exactly at from is skipped: with from 10:00,
        // rows at 10:00 and 10:01 return only 10:01.
        String sql = "select "+printList(tc.getColumnsNode().getSourceIter())+
        			 " from "+srcNode.getTableNameForSubQueries()+
        			 " where "+srcNode.getUpdateTimeField()+">"+QUESTION+
        			 (where != null ? AND + where : "")+
        			 " order by "+orderBy+" asc ";
        			 
        SyncLogger.getLogger().fine(sql);
			    	 
        StatementWrapper statement = new StatementWrapper(cm,
						                                  src,
						                         		  getConnectionPoolName(), 
						                                  sql);
		ResultSet rs = null;
	    
		try
		{      
			LinkedList<Object> bind = new LinkedList<Object>();
			
		    bind.add(from);
        	    	
			rs = statement.query(bind);
			    
			return new JDBCResultSetIterator(statement.getStatement(), rs);
		}
		catch(Exception ex)
		{
	 	  closeRs(rs);
	 	  statement.close();
		  throw new InfraException(ex, "sync error");
		}
        	  
	  }
	  
	  public int purgeDeleted(Timestamp from) throws PssInternalException
	  {
	    String where = tc.getWhere();
        // Deletes only rows already flagged 'T' whose update time is earlier than from; the
        // configured where clause is parenthesized so an OR inside it cannot widen the delete. The
        // base table name is used here, not the subquery form used by the reads.
        String sql = "delete from "+tc.getSrcNode().getTableName()+
                     " where "+tc.getSrcNode().getDeletedField()+"='T'"+
                     " and "+tc.getSrcNode().getUpdateTimeField()+"<"+QUESTION+
                     (where != null ? " and (" + where + ")" : "");
                     
        StatementWrapper statement = new StatementWrapper(cm,
			                                              src,
			                         				      getConnectionPoolName(), 
			                                              sql);
        try
        {
        	LinkedList<Object> bind = new LinkedList<Object>();
        	bind.add(from);
        	// Returns the number of rows removed.
        	return statement.update(bind);
        }
        catch(Exception ex)
        {
          throw new InfraException(ex, "sync error");        	
        }
        finally
        {
           statement.close();
        }
	  }
	  
	  // count * from [table] if enabled also deleted records are counted
	  public Integer countAll(boolean includeDeleted) throws PssInternalException
	  {
	    StringBuilder sql=new StringBuilder("select count(*) as AMOUNT"+
	                           				" from "+tc.getSrcNode().getTableNameForSubQueries());
	    // A where keyword is added only when there is a condition to follow it: e.g. including
	    // deleted rows with no extra where yields a plain "select count(*) ... from table".
	    if (!includeDeleted || tc.getWhere() != null) {
            sql.append(" where ");
          }
	    if (!includeDeleted) {
	      sql.append(tc.getSrcNode().getDeletedField()+"='F'");
	    }
	    if(tc.getWhere() != null){
	      if (!includeDeleted) { sql.append(" and "); }
	      sql.append(tc.getWhere());
	    }
	    StatementWrapper statement = new StatementWrapper(cm,
				                                          src,
				                     				      getConnectionPoolName(),
				                     				      sql.toString());
	    try
	    {      	
          ResultSet rs = statement.query();
          // count(*) always returns exactly one row, so the result of next() is not checked.
          rs.next();          
          int amount = rs.getInt(1);
          return new Integer(amount);
		}
		catch(SQLException ex)
		{
		  throw new InfraException(ex, "sync error");
		}
		finally
		{
		  statement.close();
		}  
	  }
	  
	  /**
	   * The base class checks this pool in isValid, and every StatementWrapper here is built with
	   * it.
	   */
	  protected String getConnectionPoolName(){
	    return tc.getSrcNode().getConnectionPool();
	  }
	  
	  /**
	   * The pooled connection for the open transaction; null whenever no transaction is open.
	   */
	  private Connection src;
}
