package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;

/**
 * Base class of both Src and Dst DbAccess for jdbc DataSources.
 */

public abstract class JDBCDbAccess implements DbAccessInterface
{
 	//for whoever wants to generate SQLs with Iterator presentation of the fields
	static final String COMMA = ",";
	static final String QUESTION = "?";
	static final String EQUAL_QUESTION = "=" + QUESTION;
	static final String AND = " and ";
	
	/**
	 * Null values are written into the SQL as literal null instead of a placeholder, so the number
	 * of "?" equals the number of non-null values; bindParams depends on this.
	 */
	static final String NULL = "null";
	static final String EQUAL_NULL = "=" + NULL;
	static final String IS_NULL = " is " + NULL;
		
	public JDBCDbAccess(TableConfig _tc) throws PssInternalException
	{
	 try{
	 	tc = _tc;
	 	cm = ConnectionManager.getInstance();
	 }
	 catch(PssInternalException e)
	 {
			throw new InfraException(e, "sync error");
	 }
	}

	/**
	 *
	 *this method is used by sync manager to test weather the module that holds
	 * the source(destination) code is enabled;
	 * @return Indicates weather the source code is enabled
	 * or not.
	 */
	public boolean isValid(){
		// Valid only when the pool name is defined in the ConnectionManager.
		if (cm.isPoolDefined(getConnectionPoolName())) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean setDependencies(TaskParameters tp){
		return false;
	}

	protected abstract String getConnectionPoolName();
	public abstract void cleanup() throws PssInternalException;
	public abstract void openTransaction() throws PssInternalException;
	public abstract void commitTransaction() throws PssInternalException;
	public abstract void cancelTransaction() throws PssInternalException;

	/********** helping methods to generate SQL with Iterator presentation of the fields */

	//generate select part (key1,key2,key3...) in sql
	String printList(Iterator<?> iter)
	{
		// Elements must be Strings, e.g. [a,b,c] gives "a,b,c"; an empty iterator gives "".
		StringBuilder ret = new StringBuilder();
		if (iter.hasNext())
			ret.append((String)iter.next());
		while (iter.hasNext())
			ret.append(COMMA).append((String)iter.next());

		return ret.toString();
	}

	//generate insert part (?,?,?...) in sql, null values as literal null
	String printQuestionsList(Iterator<?> iter)
	{
		// E.g. values [5, null, "x"] give "?,null,?".
		StringBuilder ret = new StringBuilder();

		if (iter.hasNext())
		{
			Object obj = iter.next();
			if (obj == null)
				ret.append(NULL);
			else
				ret.append(QUESTION);
		}
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if (obj == null)
				ret.append(COMMA).append(NULL);
			else
				ret.append(COMMA).append(QUESTION);
		}

		return ret.toString();
	}

	// generate where part (key1=? and key2 is null and key3=?...) in sql
	String printWhereListAndQuestion(Iterator<?> nameIter, Iterator<?> valIter)
	{
		// Uses "is null" because "= null" never matches in SQL. E.g. names [k1,k2] with values
		// [1,null] give "k1=? and k2 is null". valIter must have at least as many elements as
		// nameIter.
		StringBuilder ret = new StringBuilder();

		if (nameIter.hasNext())
		{
			Object name = nameIter.next();
			Object val = valIter.next();

			if (val == null)
				ret.append((String)name).append(IS_NULL);
			else
				ret.append((String)name).append(EQUAL_QUESTION);
		}
		while (nameIter.hasNext())
		{
			Object name = nameIter.next();
			Object val = valIter.next();

			if (val == null)
				ret.append(AND).append((String)name).append(IS_NULL);
			else
				ret.append(AND).append((String)name).append(EQUAL_QUESTION);
		}

		return ret.toString();
	}

	// generate list of key1=?,key2=?,key3=?... in sql
	String printListAndQuestion(Iterator<?> nameIter, Iterator<?> valIter)
	{
		// In a set list "=null" assigns null, e.g. "a=?,b=null"; both iterators must advance
		// together as in the where variant.
		StringBuilder ret = new StringBuilder();

		if (nameIter.hasNext())
		{
			Object name = nameIter.next();
			Object val = valIter.next();

			if (val == null)
				ret.append((String)name).append(EQUAL_NULL);
			else
				ret.append((String)name).append(EQUAL_QUESTION);
		}
		while (nameIter.hasNext())
		{
			Object name = nameIter.next();
			Object val = valIter.next();

			if (val == null)
				ret.append(COMMA).append((String)name).append(EQUAL_NULL);
			else
				ret.append(COMMA).append((String)name).append(EQUAL_QUESTION);
		}

		return ret.toString();
	}

	//bind the non-null values in order
	void bindParams(PreparedStatement stmt, Iterator<?> valIter) throws PssInternalException
	{
		try
		{
			// JDBC parameters start at 1, and idx advances only for non-null values so it stays
			// aligned with the placeholders the print methods generated from the same values in
			// the same order.
			int idx = 1;
			while (valIter.hasNext())
			{
				Object val = valIter.next();
				if (val == null)
				{
					// null values are written as literal null in the sql, nothing to bind
					continue;
				}
				mySetObject(stmt,val,idx);
				idx++;
			}
		}
		catch(SQLException e)
		{
			throw new InfraException(e, "sync error");
		}
	}


	//bind the non-null values first, then the non-null primary key values
	void bindParams(PreparedStatement stmt, Iterator<?> valIter, Iterator<?> pkIter) throws PssInternalException
	{
		try
		{
			// Non-key values are bound first, then keys, matching SQL whose set list precedes the
			// key where clause; both passes skip nulls the same way.
			int idx = 1;

			// first fill the non primary keys
			while (valIter.hasNext())
			{
				Object val = valIter.next();
				if (val == null)
				{
					// null values are written as literal null in the sql, nothing to bind
					continue;
				}
				mySetObject(stmt,val,idx);
				idx++;
			}

			// now keys
			while (pkIter.hasNext())
			{
				Object val = pkIter.next();
				if (val == null)
				{
					// null values are written as literal null in the sql, nothing to bind
					continue;
				}
				mySetObject(stmt,val,idx);
				idx++;
			}
		}
		catch(SQLException e)
		{
			throw new InfraException(e, "sync error");
		}
	}

	private void mySetObject(PreparedStatement stmt, Object val, int idx) throws SQLException
	{
		//on an oracle destination pool timestamps are bound as oracle DATE
		boolean isOracle=false;
		// The choice rests on the destination node's pool; a null pool name means the plain
		// setObject path.
		String pool=tc.getDstNode().getConnectionPool();
		if(pool!=null && (cm.getPoolType(pool)).equals("oracle")){
			isOracle=true;
		}

		if(isOracle && val instanceof Timestamp)
		{
			Timestamp t=(Timestamp)val;
			((OraclePreparedStatement)stmt).setDATE(idx,new DATE(t));
			SyncLogger.getLogger().finer("bypassing oracle time problem for "+idx+" = "+val);
		}
		else
		{
			stmt.setObject(idx, val);
		}

	}


	TableConfig tc;
	ConnectionManager cm;

	//close quietly, ignoring errors
	static final void closeStmt(Statement stmt)
	{
		try
		{
			if(stmt!=null) stmt.close();
		}
		catch(Exception e)
		{
			//nothing to do
		}
	}

	static final void closeRs(ResultSet rs)
	{
		try
		{
			if(rs!=null) rs.close();
		}
		catch(Exception e)
		{
			//nothing to do
		}
	}
}
