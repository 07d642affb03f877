/*
 * Reads the id the server generated for the connection's most recent insert, and builds the text
 * of a REGEXP match for callers to splice into their SQL.
 */
package com.sollavan.common.persist.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/*
 * The MySQL / MariaDB implementation of DatabaseUtil, loaded by name by DataAccess
 */
public class DatabaseUtilImpl implements DatabaseUtil
{
	private static final XLogger logger = XLoggerFactory.getXLogger(DatabaseUtilImpl.class);

	@Override
	public long getLastInsertId(Connection aConnection) throws SQLException
	{
		logger.entry(aConnection);

		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			// LAST_INSERT_ID() is kept per connection on the server, so this must run on the
			// connection that did the insert.
			stmt = aConnection.createStatement();
			rs = stmt.executeQuery("SELECT LAST_INSERT_ID()");
			// Selecting a function always gives one row, so the result of next() is not checked.
			rs.next();
			return logger.exit(rs.getLong(1));
		}
		finally
		{
			// Either may still be null if createStatement or executeQuery threw.
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
	}

	@Override
	public String getRegExp(String aTestCase, String aCompare)
	{
		logger.entry(aTestCase, aCompare);
		// Both operands go in as written, so callers pass quoted literals or column expressions,
		// e.g. 'persist' REGEXP '^per'.
		return logger.exit(aTestCase + " REGEXP " + aCompare);
	}
}
