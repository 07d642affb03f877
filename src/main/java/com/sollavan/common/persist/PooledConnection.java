/*
 * Wraps one physical JDBC connection so a pool can hand it out and take it back, with a flag that
 * records whether a caller holds it. The pool calls lease when it hands the wrapper out. The
 * caller's close runs release, which drops uncommitted work and turns auto-commit back on instead
 * of closing the link. Only closeConnection ends the physical connection, and only while the flag
 * is clear. Every other Connection method passes straight through to the wrapped connection, so
 * statements, metadata and settings belong to it.
 */
package com.sollavan.common.persist;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledConnection implements Connection
{
	/**
	 * The physical connection, which stays open across many lease and release cycles until
	 * closeConnection succeeds.
	 */
	private Connection theConnection;
	/**
	 * True between lease and release. The pool reads it to pick a free wrapper, and
	 * closeConnection reads it to refuse to close a held one. It is a plain field with no locking
	 * in this class.
	 */
	private boolean inUse;
	private Logger logger = LoggerFactory.getLogger(PooledConnection.class);
	
	public PooledConnection(Connection aConnection)
	{
		theConnection = aConnection;
		inUse = false;
		
		logger.debug("Allocated new connection");
	}
	
	public void lease()
	{
		inUse = true;
		
		logger.debug("Leasing connection " + theConnection);
	}
	
	/**
	 * The flag is cleared first, so if getAutoCommit, rollback or setAutoCommit throws, the
	 * wrapper is already marked free. Only auto-commit is restored: read-only, catalog, schema,
	 * isolation and other settings a caller changed stay as they were for the next lease.
	 */
	public void release() throws SQLException
	{
		inUse = false;
		
		// what was not committed is dropped, not committed by the switch back
		if (!theConnection.getAutoCommit())
			theConnection.rollback();
		// Every released connection goes back to auto-commit, so the next holder starts in that
		// mode unless it changes it.
		theConnection.setAutoCommit(true);
		
		logger.debug("Releasing connection " + theConnection);
	}
	
	public boolean isInUse()
	{
		return inUse;
	}
	
	/**
	 * Package-private, so code outside this package cannot end the physical connection through it.
	 * Returns true after closing it. Returns false without touching it while it is leased; for
	 * example, the pool's shutdown answers false by calling close, which clears the flag, and then
	 * retries.
	 */
	boolean closeConnection() throws SQLException
	{
		if (!inUse)
		{
			theConnection.close();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does not close the physical connection. Code that closes its connection, such as a
	 * try-with-resources block, only releases it, and the wrapper can then be leased again.
	 */
	@Override
	public void close() throws SQLException
	{
		release();
	}

	/**
	 * The prefix marks pooled wrappers in the log lines written by lease, release and the pool.
	 */
	public String toString()
	{
		return "[POOLED] " + theConnection.toString();
	}

	/**
	 * Unwrapping and isWrapperFor answer for the wrapped connection only. Whether this counts as a
	 * wrapper for PooledConnection itself therefore depends on the driver's connection, not on
	 * this class.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return theConnection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return theConnection.isWrapperFor(iface);
	}

	public Statement createStatement() throws SQLException
	{
		return theConnection.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return theConnection.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return theConnection.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return theConnection.nativeSQL(sql);
	}

	/**
	 * A caller that turns auto-commit off gets it back on at release, and anything not committed
	 * by then is rolled back.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		theConnection.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return theConnection.getAutoCommit();
	}

	public void commit() throws SQLException
	{
		theConnection.commit();
	}

	public void rollback() throws SQLException
	{
		theConnection.rollback();
	}

	/**
	 * Reports the physical connection's state, so after close on this wrapper it reflects a
	 * connection that is still open.
	 */
	public boolean isClosed() throws SQLException
	{
		return theConnection.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return theConnection.getMetaData();
	}

	/**
	 * Like catalog, isolation, holdability, type map, schema, client info and network timeout,
	 * this setting goes to the physical connection. Release does not reset it, so it carries over
	 * to later holders.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		theConnection.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException
	{
		return theConnection.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		theConnection.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return theConnection.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		theConnection.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException
	{
		return theConnection.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return theConnection.getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		theConnection.clearWarnings();
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException
	{
		return theConnection.createStatement(resultSetType,
				resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException
	{
		return theConnection.prepareStatement(sql, resultSetType,
				resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException
	{
		return theConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return theConnection.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		theConnection.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		theConnection.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return theConnection.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return theConnection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return theConnection.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		theConnection.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		theConnection.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		return theConnection.createStatement(resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		return theConnection.prepareStatement(sql, resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		return theConnection.prepareCall(sql, resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException
	{
		return theConnection.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException
	{
		return theConnection.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException
	{
		return theConnection.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException
	{
		return theConnection.createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return theConnection.createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return theConnection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return theConnection.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException
	{
		return theConnection.isValid(timeout);
	}

	public void setClientInfo(String name, String value)
			throws SQLClientInfoException
	{
		theConnection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties)
			throws SQLClientInfoException
	{
		theConnection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return theConnection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return theConnection.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException
	{
		return theConnection.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException
	{
		return theConnection.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		theConnection.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return theConnection.getSchema();
	}

	/**
	 * Aborting goes straight to the physical connection and leaves the in-use flag unchanged, so
	 * the wrapper stays in the pool in whatever state it had.
	 */
	public void abort(Executor executor) throws SQLException
	{
		theConnection.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException
	{
		theConnection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return theConnection.getNetworkTimeout();
	}

}
