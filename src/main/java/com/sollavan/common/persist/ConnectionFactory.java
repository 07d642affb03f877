/*
 * Abstract source of JDBC connections for DataAccess; subclasses open them in getConnection, using
 * theDatabase to name the target database.
 */
package com.sollavan.common.persist;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class ConnectionFactory
{
	protected String theDatabase;

    public void setDatabase(String aDatabase)
    {
        theDatabase = aDatabase;
    }

	public String getDatabase()
	{
		return theDatabase;
	}

    public abstract Connection getConnection() throws ClassNotFoundException, SQLException;
}
