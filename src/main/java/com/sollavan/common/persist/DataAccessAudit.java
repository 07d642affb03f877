/*
 * Extends DataAccess so that both update overloads first record the configured user and program,
 * in the logging MDC and as the session variables @webusr and @webapp, and then run the update
 * unchanged.
 */
package com.sollavan.common.persist;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.MDC;

public class DataAccessAudit extends DataAccess
{
	private final String theUser;
	private final String theProgram;
	
	public DataAccessAudit(ConnectionFactory aFactory, String aUser,
			String aProgram)
	{
		super(aFactory);
		
		theUser = aUser;
		theProgram = aProgram;
	}
	
	@Override
	public boolean update(String anUpdate) throws SQLException
	{
		MDC.put("__user__", this.theUser);
		MDC.put("__program__", this.theProgram);
		
		setSessionVariables();
		
		return super.update(anUpdate);
	}

	@Override
	public boolean update(String anUpdate, Object... parameters) throws SQLException
	{
		MDC.put("__user__", this.theUser);
		MDC.put("__program__", this.theProgram);
	
		setSessionVariables();

		return super.update(anUpdate, parameters);
	}
	
	// sets the variables on the connection that the update runs on, and outside any batch
	private void setSessionVariables() throws SQLException
	{
		// No connection is released between this call and super.update, so the later getConnection
		// returns this same connection.
		Statement stmt = getConnection().createStatement();
		try
		{
			stmt.executeUpdate("SET @webusr='" + escape(this.theUser) + "'");
			stmt.executeUpdate("SET @webapp='" + escape(this.theProgram) + "'");
		}
		finally
		{
			stmt.close();
		}
	}
	
	// escapes a value for use inside a single-quoted SQL literal
	private static String escape(String aValue)
	{
		if (aValue == null)
			return null;
		// Example: O'Brien becomes O''Brien, and a\b becomes a\\b. A null value is concatenated as
		// the text null inside the quotes.
		return aValue.replace("\\", "\\\\").replace("'", "''");
	}
}
