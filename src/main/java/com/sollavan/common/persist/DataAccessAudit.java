package com.sollavan.common.persist;

import java.sql.SQLException;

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
		
		super.update("SET @webusr='" + escape(this.theUser) + "'");
		super.update("SET @webapp='" + escape(this.theProgram) + "'");
		
		return super.update(anUpdate);
	}

	@Override
	public boolean update(String anUpdate, Object... parameters) throws SQLException
	{
		MDC.put("__user__", this.theUser);
		MDC.put("__program__", this.theProgram);
	
		super.update("SET @webusr='" + escape(this.theUser) + "'");
		super.update("SET @webapp='" + escape(this.theProgram) + "'");

		return super.update(anUpdate, parameters);
	}
	
	// escapes a value for use inside a single-quoted SQL literal
	private static String escape(String aValue)
	{
		if (aValue == null)
			return null;
		return aValue.replace("\\", "\\\\").replace("'", "''");
	}
}
