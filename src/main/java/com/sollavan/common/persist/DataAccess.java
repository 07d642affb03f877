/*
 * Runs SQL queries, updates and inserts over JDBC and copies query results into DataSet objects.
 * Outside a transaction, each public call gets a connection through getConnection and releases it,
 * along with any cached prepared statements, in closeConnection. Between startTransaction and
 * endTransaction the same connection stays open with auto-commit off, so every call joins the
 * transaction. Prepared statements are cached per SQL string and reused until the connection is
 * released. Batch mode is entered with startBatch inside a transaction; update and insert then
 * queue their work on theBatchStatement until executeBatch runs it.
 */
package com.sollavan.common.persist;

import com.sollavan.common.persist.util.DatabaseUtil;
import com.sollavan.common.util.logging.LogMarker;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DataAccess
{
	private static final XLogger logger = XLoggerFactory.getXLogger(DataAccess.class);
	
	/**
	 * Null when this object is built from a fixed connection; in that case theConnection is never
	 * closed or replaced by this class.
	 */
	private ConnectionFactory theFactory = null;
	private Connection theConnection = null;
	
	/**
	 * Set by startTransaction and cleared by endTransaction; while it is true, closeConnection
	 * leaves the connection and the statement cache alone.
	 */
	private boolean transaction = false;
	
	/**
	 * Maps SQL text to its prepared statement. It is created lazily, and it is closed and dropped
	 * as a whole by closeConnection outside a transaction, or by endTransaction.
	 */
	private HashMap<String, PreparedStatement> thePreparedStatements;
	
	/**
	 * Statement that collects the current batch: a plain Statement for SQL-string calls, or the
	 * cached prepared statement for parameterized ones. It stays null after startBatch until the
	 * first update or insert.
	 */
	private Statement theBatchStatement = null;
	private boolean theBatchModeFlag = false;
	
	public DataAccess(ConnectionFactory aFactory)
	{
		theFactory = aFactory;
	}
	
	/**
	 * Package-private: the caller keeps ownership of this connection, and neither closeConnection
	 * nor endTransaction closes it because theFactory stays null.
	 */
	DataAccess(Connection aConnection)
	{
		if (aConnection == null)
			throw new IllegalArgumentException("Connection can not be null!");
		theConnection = aConnection;
	}
	
	/**
	 * Throws IllegalArgumentException when a transaction is already active. With a factory, a
	 * fresh connection is taken here. Auto-commit is turned off before the flag is set, so a
	 * failure leaves transaction false.
	 */
	public void startTransaction() throws SQLException
	{
		logger.entry();
		if (transaction)
			throw logger.throwing(new IllegalArgumentException ("Transaction already started. Please close the transaction first."));
		
		try
		{
			if (theFactory != null)
				theConnection = theFactory.getConnection();
			theConnection.setAutoCommit(false);
			transaction = true;
		}
		catch (ClassNotFoundException e)
		{
			throw logger.throwing(new SQLException(e));
		}
		logger.exit();
	}

	/**
	 * Commits or rolls back, then clears the flag, closes every cached prepared statement and the
	 * batch statement, and restores auto-commit. The finally block does this even when commit or
	 * rollback throws. The connection is closed only when it came from the factory.
	 */
	public void endTransaction(boolean commit) throws SQLException
	{
		logger.entry(commit);
		try
		{
			// Without a connection there is nothing to commit, but this return still passes
			// through the finally block below.
			if (theConnection == null)
			{
				logger.exit();
				return;
			}
	
			if (commit)
			{
				logger.debug("committing transaction.");
				theConnection.commit();
			}
			else
			{
				logger.debug("rolling back transaction.");
				theConnection.rollback();
			}
		}
		finally
		{
			transaction = false;
			
			if (thePreparedStatements != null)
				for (String query : thePreparedStatements.keySet())
				{
					PreparedStatement ps = thePreparedStatements.get(query);
					logger.debug("closing prepared statement for query: " + query );
					ps.close();
				}
			thePreparedStatements = null;
			
			if (theBatchStatement != null)
				theBatchStatement.close();
			theBatchStatement = null;
			theBatchModeFlag = false;
			
			if (theConnection != null)
			{
				// Auto-commit is switched back on before any close, so a fixed connection, which
				// stays open, returns to its normal mode.
				theConnection.setAutoCommit(true);
				if (theFactory != null)
				{
					theConnection.close();
					theConnection = null;
				}
			}
		}
		logger.exit();
	}
	
	/**
	 * Only sets the flag; the batch statement itself is created by the first update or insert that
	 * follows. A second startBatch before executeBatch throws.
	 */
	public void startBatch() throws SQLException
	{
		logger.entry();
		if (!transaction)
			throw logger.throwing(new IllegalArgumentException("You must have an active transaction to use batch mode."));
		
		if (theBatchModeFlag)
			throw logger.throwing(new IllegalArgumentException("You must execute the existing batch before starting a new one."));

		theBatchModeFlag = true;
		logger.exit();
	}
	
	public int[] executeBatch() throws SQLException
	{
		logger.entry();
		// Also throws when startBatch was called but nothing was queued, because the statement is
		// created only by the first queued call; the batch flag then stays set.
		if (theBatchStatement == null)
			throw logger.throwing(new IllegalArgumentException ("You must start a batch using startBatch() before executing it."));
	
		try
		{
			// Returns the driver's per-command update counts, in the order the commands were
			// queued.
			return logger.exit(theBatchStatement.executeBatch());
		}
		finally
		{
			if (theBatchStatement != null)
				theBatchStatement.close();
			// the closed statement must not be handed out again for its SQL
			if (thePreparedStatements != null)
				thePreparedStatements.values().remove(theBatchStatement);
			theBatchStatement = null;
			
			theBatchModeFlag = false;
		}
	}
	
	/**
	 * Runs a plain SQL string on a throwaway Statement and closes it with its result set. The
	 * whole result is copied into the DataSet before the connection can be released.
	 */
	public DataSet query(String aQuery) throws SQLException
	{
		logger.entry(aQuery);
		
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			Connection con = getConnection();
			stmt = con.createStatement();
			logger.debug(LogMarker.QUERY_MARKER, "executing query: {} ", aQuery);
			rs = stmt.executeQuery(aQuery);
			
			return logger.exit(buildDataSet(rs));
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			closeConnection();
		}
	}
	
	/**
	 * Returns the cached statement for this exact SQL text, preparing and caching it on first use,
	 * and binds the parameters in order. The statement lives in the cache, so callers must not
	 * close it. Example: for SQL with two placeholders and parameters {5}, the counts 2 and 1
	 * differ, and IllegalArgumentException reports "Expected 2 but was 1".
	 */
	private PreparedStatement getPreparedStatement(Connection con, String aSQL, Object[] parameters) throws SQLException
	{
		logger.entry();
		
		if (thePreparedStatements == null)
			thePreparedStatements = new HashMap<String, PreparedStatement>();
		
		PreparedStatement stmt = thePreparedStatements.get(aSQL);
		
		if (stmt == null)
		{
			logger.debug(LogMarker.SQL_MARKER, "preparing statement for sql: {} ", aSQL);
			stmt = con.prepareStatement(aSQL);
			thePreparedStatements.put(aSQL,  stmt);
		}
		
		ParameterMetaData pmd = stmt.getParameterMetaData();
		
		if ((pmd.getParameterCount() > 0) && (parameters == null))
			throw logger.throwing(new IllegalArgumentException("No parameters specified."));
		
		// The one allowed mismatch is no placeholders with a single null argument, as a call like
		// query(sql, (Object) null) produces; it binds nothing.
		if ((pmd.getParameterCount() != parameters.length) &&
		    (!((pmd.getParameterCount() == 0) && (parameters.length == 1) && (parameters[0] == null))))
			throw logger.throwing(new IllegalArgumentException("Wrong number of parameters specified. Expected " + pmd.getParameterCount() + " but was " + parameters.length));
		
		for (int i = 0; i < pmd.getParameterCount(); i++)
		{
			logger.debug(LogMarker.SQL_MARKER, "setting parameter: {} ", parameters[i]);
			// JDBC parameter positions start at 1, hence i+1; on a reused statement this
			// overwrites the values bound by the previous call.
			stmt.setObject(i+1, parameters[i]);
		}
		
		return logger.exit(stmt);
	}
	
	/**
	 * The prepared statement is left open because it lives in the cache. Only the result set is
	 * closed here; outside a transaction, closeConnection then closes the statement.
	 */
	public DataSet query(String aQuery, Object... parameters) throws SQLException
	{	
		logger.entry(aQuery, parameters);
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			Connection con = getConnection();
			
			stmt = getPreparedStatement(con, aQuery, parameters);
			
			logger.debug(LogMarker.QUERY_MARKER, "executing prepared statement for query: {}", aQuery);
			rs = stmt.executeQuery();
			return logger.exit(buildDataSet(rs));
		}
		finally
		{
			if (rs != null)
				rs.close();
			closeConnection();
		}
	}
	
	/**
	 * In batch mode the SQL is only queued, and true is returned without touching the database.
	 * Otherwise it returns true when at least one row was affected and false for zero.
	 */
	public boolean update(String anUpdate) throws SQLException
	{
		logger.entry(anUpdate);
		
		Statement stmt = null;
		try
		{
			Connection con = getConnection();
			
			if (theBatchModeFlag)
			{
				// Plain SQL strings share one Statement for the whole batch.
				if (theBatchStatement == null)
					theBatchStatement = con.createStatement();
				logger.debug(LogMarker.UPDATE_MARKER, "Adding statement to batch: {}", anUpdate);
				theBatchStatement.addBatch(anUpdate);
				return logger.exit(true);
			}
			else
			{
				stmt = con.createStatement();
				logger.debug(LogMarker.UPDATE_MARKER, "executing update: {}", anUpdate);
				int ret = stmt.executeUpdate(anUpdate);
				if (ret > 0)
					return logger.exit(true);
				return logger.exit(false);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
			closeConnection();
		}
	}

	/**
	 * Gives the same results as the string form. In batch mode every call must resolve to the same
	 * cached prepared statement, in practice the same SQL text, and each call adds one set of
	 * bound parameters to the batch.
	 */
	public boolean update(String anUpdate, Object... parameters) throws SQLException
	{
		logger.entry(anUpdate, parameters);
		
		PreparedStatement stmt = null;
		try
		{
			Connection con = getConnection();
			stmt = getPreparedStatement(con, anUpdate, parameters);
			
			if (theBatchModeFlag)
			{
				if (theBatchStatement != null)
				{
					if (theBatchStatement != stmt)
						throw logger.throwing(new IllegalArgumentException("You can only batch the same prepared statement."));
				}
				else
				{
					theBatchStatement = stmt;
				}
				logger.debug(LogMarker.UPDATE_MARKER, "adding statement to batch: {}", anUpdate);
				stmt.addBatch();
				return logger.exit(true);
			}
			else
			{
				logger.debug(LogMarker.UPDATE_MARKER, "executing statement: {}", anUpdate);
				int ret = stmt.executeUpdate();
				if (ret > 0)
					return logger.exit(true);
				return logger.exit(false);
			}
		}
		finally
		{
			closeConnection();
		}
	}
	
	/**
	 * Returns 0 when the statement is only queued for a batch, -1 when no row was affected, and
	 * otherwise the last generated id.
	 */
	public long insert(String anUpdate) throws SQLException
	{
		logger.entry(anUpdate);
		
		Statement stmt = null;
		try
		{
			Connection con = getConnection();
			if (theBatchModeFlag)
			{
				if (theBatchStatement == null)
					theBatchStatement = con.createStatement();
				logger.debug(LogMarker.INSERT_MARKER, "Adding statement to batch: {}", anUpdate);
				theBatchStatement.addBatch(anUpdate);
				return logger.exit(0);
			}
			else
			{
				stmt = con.createStatement();
				logger.debug(LogMarker.INSERT_MARKER, "executing update: {}", anUpdate);
				int ret = stmt.executeUpdate(anUpdate);
				// getLastInsertId runs before this method's finally block, so the id is read on
				// the connection that did the insert; the later closeConnection then finds nothing
				// left to close.
				if (ret > 0)
					return logger.exit(getLastInsertId());
				return logger.exit(-1);
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
			closeConnection();
		}
	}
	
	/**
	 * Combines the binding and batch rules of the parameterized update with the return values of
	 * the string insert.
	 */
	public long insert(String anUpdate, Object... parameters) throws SQLException
	{
		logger.entry(anUpdate, parameters);
	
		PreparedStatement stmt = null;
		try
		{
			Connection con = getConnection();
			stmt = getPreparedStatement(con, anUpdate, parameters);
			
			if (theBatchModeFlag)
			{
				if (theBatchStatement != null)
				{
					if (theBatchStatement != stmt)
						throw logger.throwing(new IllegalArgumentException("You can only batch the same prepared statement."));
				}
				else
				{
					theBatchStatement = stmt;
				}
				logger.debug(LogMarker.INSERT_MARKER, "adding statement to batch: {}", anUpdate);
				stmt.addBatch();
				return logger.exit(0);
			}
			else
			{
				logger.debug(LogMarker.INSERT_MARKER, "executing statement: {}", anUpdate);
				int ret = stmt.executeUpdate();
				if (ret > 0)
					return logger.exit(getLastInsertId());
				return logger.exit(-1);
			}
		}
		finally
		{
			closeConnection();
		}
	}

	/**
	 * Commits the work so far but leaves the transaction, its connection and the auto-commit
	 * setting in place. Without an active transaction it throws IllegalArgumentException.
	 */
	public void commit() throws SQLException
	{
		if (transaction && (theConnection != null))
		{
			logger.debug(LogMarker.SQL_MARKER, "committing transaction");
			theConnection.commit();
		}
		else
			throw new IllegalArgumentException("Not active transaction to commit!");
	}
	
	/**
	 * Loads DatabaseUtilImpl by name and asks it for the last insert id on the current connection;
	 * each of the three reflection failures is rethrown as SQLException.
	 */
	private long getLastInsertId() throws SQLException
	{
		try
		{
			Connection con = getConnection();
			DatabaseUtil dbUtil = (DatabaseUtil) Class.forName("com.sollavan.common.persist.util.DatabaseUtilImpl").newInstance();
			return dbUtil.getLastInsertId(con);
		}
		catch (InstantiationException e)
		{
			throw new SQLException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new SQLException(e);
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLException(e);
		}
		finally
		{
			closeConnection();
		}
	}
	
	/**
	 * The table name is passed to DatabaseMetaData.getTables as a pattern, so % and _ act as
	 * wildcards; true means at least one table matched.
	 */
	public boolean tableExists(String aTable) throws SQLException
	{
		ResultSet tables = null;
		try
		{
			Connection con = getConnection();
			DatabaseMetaData dmd = con.getMetaData();
			tables = dmd.getTables(null, null, aTable, new String[] {"TABLE"});
			if (tables.next())
				return true;
			else
				return false;
		}
		finally
		{
			if (tables != null)
				tables.close();
			closeConnection();
		}
	}
	
	/**
	 * Same lookup for columns: true when the table and column patterns match at least one column.
	 */
	public boolean columnExists(String aTable, String aColumn) throws SQLException
	{
		ResultSet columns = null;
		try
		{
			Connection con = getConnection();
			DatabaseMetaData dmd = con.getMetaData();
			columns = dmd.getColumns(null, null, aTable, aColumn);
			if (columns.next())
				return true;
			else
				return false;
		}
		finally
		{
			if (columns != null)
				columns.close();
			closeConnection();
		}
	}
	
	/**
	 * Opens a connection from the factory only when none is held; otherwise the held one is
	 * returned, which is how calls inside a transaction share one connection.
	 */
	Connection getConnection() throws SQLException
	{
		if (theConnection == null)
		{
			try
			{
				theConnection = theFactory.getConnection();
				logger.debug("Getting new connection {}", theConnection);
			}
			catch (ClassNotFoundException e)
			{
				throw logger.throwing(new SQLException("Could not get connection.", e));
			}
		}

		return theConnection;
	}

	/**
	 * Does nothing during a transaction. Otherwise it closes the cached prepared statements and,
	 * only for factory connections, the connection itself; a fixed connection stays open for later
	 * calls.
	 */
	private void closeConnection() throws SQLException
	{
		if (!transaction)
		{
			if (thePreparedStatements != null)
				for (String query : thePreparedStatements.keySet())
				{
					PreparedStatement ps = thePreparedStatements.get(query);
					ps.close();
				}
			thePreparedStatements = null;
			
			if (theFactory != null)
			{
				if (theConnection != null)
				{
					logger.debug("Closing connection: {}", theConnection);
					theConnection.close();
				}
				theConnection = null;
			}
		}
	}
	
	/**
	 * Copies every row into a DataSetRow keyed by column label, so aliases from the SQL become the
	 * names. If two labels are equal ignoring case, the later column's value wins.
	 */
	private DataSet buildDataSet(ResultSet aResultSet) throws SQLException
	{
		logger.entry(aResultSet);
		
		ResultSetMetaData rsmd = aResultSet.getMetaData();
		int colCount = rsmd.getColumnCount();
		
		DataSet ret = new DataSet(rsmd);
		
		while (aResultSet.next())
		{
			DataSetRow row = new DataSetRow();
			for (int col = 1; col <= colCount; col++)
			{
				String colName = rsmd.getColumnLabel(col);
				// DATE and DATETIME columns are first read as raw bytes and tested as text, so a
				// zero date is recognised before getObject converts the value; SQL NULL also
				// yields null.
				if (rsmd.getColumnTypeName(col).equals("DATE") ||
					rsmd.getColumnTypeName(col).equals("DATETIME"))
				{
					// zero dates are stored as null
					byte[] bytes = aResultSet.getBytes(col);
					if (bytes != null)
					{
						String rsString = new String(bytes);
						
						if (rsString.startsWith("0000-00-00"))
							row.setValue(colName, null);
						else
							row.setValue(colName, aResultSet.getObject(col));
					}
					else
						row.setValue(colName, null);
				}
				else
				{
					Object colValue = aResultSet.getObject(col);
					row.setValue(colName, colValue);
				}
			}
			ret.addRow(row);
		}
		// Setting the metadata again here builds the label-to-index map that DataSet's column-type
		// lookups need.
		ret.setMetaData(rsmd);
		return logger.exit(ret);
	}
}
