/*
 * Wraps one database connection taken from a pool and passes each JDBC call straight to it. The
 * pool sets and clears the in-use flag. close gives the wrapper back through the pool's
 * freeConnection instead of closing the database connection, and isClosed reports a wrapper that
 * was given back as closed. Only closePhysical, called by the pool, ends the database connection.
 */
package com.sydalia.shared.connectionpool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A pooled connection: it passes every call to the database connection it holds and knows the
 * database type of its pool. Closing it gives it back to its pool; the database connection stays
 * open.
 */
public class ConnectionTimestamp implements Connection
{
	private Connection m_connection;
	private ConnectionPool m_pool;
	/**
	 * Guarded by this object's monitor, because the pool's threads and the connection's user may
	 * read it at the same time.
	 */
	private boolean m_inUse = false;

	/**
	 * Only the pool builds these, right after it opens the database connection; the wrapper stays
	 * tied to that pool for its whole life.
	 */
	ConnectionTimestamp(Connection connection, ConnectionPool pool)
	{
		m_connection = connection;
		m_pool = pool;
	}

	/**
	 * @return the database type of the pool: hsql, mssql, oracle or udb
	 */
	public String getPoolType()
	{
		// Returns the type as the pool lower-cased it, so callers can compare it with "oracle" and
		// the other codes.
		return m_pool.getType();
	}

	/**
	 * Returns the database connection itself. Closing that connection directly ends it while the
	 * pool still counts the wrapper as in use.
	 */
	public Connection getConnection()
	{
		return m_connection;
	}

	/**
	 * Set to true when the pool hands the wrapper out and to false when it is given back;
	 * freeConnection relies on this to ignore a second close.
	 */
	synchronized void setInUse(boolean inUse)
	{
		m_inUse = inUse;
	}

	synchronized boolean isInUse()
	{
		return m_inUse;
	}

	/**
	 * Closes the database connection itself.
	 */
	void closePhysical()
	{
		try
		{
			// A failed close is ignored because the pool drops the connection either way.
			m_connection.close();
		}
		catch (SQLException e)
		{
			// the connection is dropped anyway
		}
	}

	/**
	 * Gives the connection back to its pool.
	 */
	public void close() throws SQLException
	{
		// Safe to call more than once, because freeConnection returns at once when the wrapper is
		// no longer in use.
		m_pool.freeConnection(this);
	}

	public boolean isClosed() throws SQLException
	{
		// True once given back even if the database connection is still open, so a user holding an
		// old reference sees it as closed.
		return !isInUse() || m_connection.isClosed();
	}

	public Statement createStatement() throws SQLException
	{
		// Statements come from the database connection, so their own getConnection returns that
		// connection and not this wrapper.
		return m_connection.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return m_connection.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return m_connection.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return m_connection.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// If a user turns auto-commit off, freeConnection rolls back and turns it on again when
		// the wrapper is given back.
		m_connection.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return m_connection.getAutoCommit();
	}

	public void commit() throws SQLException
	{
		m_connection.commit();
	}

	public void rollback() throws SQLException
	{
		// The pool calls rollback on the database connection directly as well, on return when
		// auto-commit is off.
		m_connection.rollback();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return m_connection.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		m_connection.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException
	{
		return m_connection.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		m_connection.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return m_connection.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		// The pool resets only auto-commit on return, so an isolation level, read-only flag or
		// catalog set here stays for the next borrower.
		m_connection.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException
	{
		return m_connection.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return m_connection.getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		m_connection.clearWarnings();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return m_connection.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return m_connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return m_connection.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		m_connection.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		m_connection.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return m_connection.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		// Savepoints belong to the database connection and are dropped by the rollback the pool
		// runs on return.
		return m_connection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return m_connection.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		m_connection.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		m_connection.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return m_connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return m_connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return m_connection.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return m_connection.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return m_connection.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException
	{
		return m_connection.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return m_connection.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return m_connection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return m_connection.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException
	{
		// Passed through as is; the pool itself tests idle connections only with isClosed.
		return m_connection.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		m_connection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		m_connection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return m_connection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return m_connection.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return m_connection.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return m_connection.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		m_connection.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return m_connection.getSchema();
	}

	public void abort(Executor executor) throws SQLException
	{
		// The pool still counts the wrapper as in use until close gives it back; once the database
		// connection reports closed, getConnection drops it from the free list.
		m_connection.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		m_connection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return m_connection.getNetworkTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Unwrapping reaches the driver's own classes, never this wrapper, since the call goes to
		// the database connection.
		return m_connection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return m_connection.isWrapperFor(iface);
	}
}
