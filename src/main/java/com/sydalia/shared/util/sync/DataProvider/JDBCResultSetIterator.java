/*
 * Wraps an open JDBC statement and result set as an Iterator of DataInterface rows, converting
 * each row through a DataLoaderFromJDBCResultSet built from a prototype (SimpleData by default).
 * hasNext reads one row ahead and caches it, and next hands that row out and arms the following
 * read. Reaching the end or hitting an SQL error closes both resources, so the iterator owns them
 * once constructed.
 */
package com.sydalia.shared.util.sync.DataProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

public class JDBCResultSetIterator implements Iterator<DataInterface>
{
	ResultSet rs;
	Statement stmt;

	DataLoaderFromJDBCResultSet loader;
	
	DataInterface currentData; 
		
	boolean hasNextRow;
	/**
	 * True when the next row still has to be fetched; hasNext fetches at most one row per consumed
	 * next.
	 */
	boolean notRead;
	
	public JDBCResultSetIterator(Statement _stmt,ResultSet _rs, DataInterface factory)
	 { 
	  stmt = _stmt;
	  rs = _rs; 
	  loader = new DataLoaderFromJDBCResultSet(factory);
	  currentData = null;
	  hasNextRow = false;
	  notRead = true;
	 }
	 
	 public JDBCResultSetIterator(Statement _stmt,ResultSet _rs)
	 { 
	  this(_stmt,_rs,new SimpleData());
	 }
	 
	 protected void finalize() throws Throwable 
	 {
		 cleanup();
	 } 
	 
	 public void cleanup() 
	 {
		 if(rs!=null) try{rs.close();}catch(Exception e){} 
		 if(stmt!=null) try{stmt.close();}catch(Exception e){} 
		 notRead = false;
		 hasNextRow = false;
		 currentData = null;
	 }
	 
	 public boolean hasNext()
	 {
	  try
	  {
		  if(notRead)
		  {
		   if(rs.next())
		   {
		     notRead = false;
		     hasNextRow = true;
		     currentData = loader.toData(rs);
		   }
		   else
		   {
		    notRead = false;
		    hasNextRow = false;
		    currentData = null;
		    rs.close();
		    // Nulled after closing so cleanup, which checks for null, does not close them a second
		    // time.
		    rs = null;
		    stmt.close();
		    stmt = null;
		   } 
		  }
		  return hasNextRow;
	  }
	  catch(SQLException ex)
	  {
		  // A SQL error ends the iteration: resources are released and the error is rethrown unchecked.
		  cleanup();
		  throw new IllegalStateException("failed reading result rows", ex);
	  }
	 } 
	 
	 public DataInterface next()
	 {
	  if(hasNext())
	  {
	   notRead = true;
	   hasNextRow = false;
	  }
	  // Once the rows are exhausted this returns null instead of throwing NoSuchElementException.
	  return currentData;
	 }
	 
	 public void remove()
	 {
	  //not supported
	 }		
}
