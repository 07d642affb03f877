package com.sollavan.common.persist.util;

import java.sql.Connection;
import java.sql.SQLException;

/*
 * This class is used to normalize differences and issues with various
 * database implementations.  These differences are used to manipulate
 * SQL as necessary to allow flexibility across various implementations
 */
public interface DatabaseUtil
{
	/**
	 * Gets the database-specific ID for the last INSERT operation
	 * @param aConnection The built connection
	 * @return The ID
	 */
	public long getLastInsertId(Connection aConnection) throws SQLException;
	
	/**
	 * Builds the database-specific SQL that tests aTestCase against aCompare.
	 */
	public String getRegExp(String aTestCase, String aCompare);
}
