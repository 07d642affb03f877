package com.sollavan.common.persist;

import org.junit.Before;

/*
 * The connection settings of the local MariaDB that scripts/start-mariadb.sh starts,
 * and the table that the tests and the example work on; tests extend it to get
 * a DataAccess on a fresh table
 */
public abstract class LocalDatabase
{
	// DriverConnectionFactory connects to server + "." + domain: 127.0.0.1
	public static final String SERVER = "127.0.0";
	/**
	 * The JNDI test binds its data source under "java:/" + DATABASE, so this name is part of that
	 * lookup.
	 */
	public static final String DOMAIN = "1";
	public static final int PORT = 3306;
	public static final String DATABASE = "genericd";
	public static final String USER = "persist";
	public static final String PASSWORD = "persist";

	/**
	 * Set again before each test, on a freshly made table.
	 */
	protected DataAccess dataAccess;

	public static DriverConnectionFactory newFactory()
	{
		return new DriverConnectionFactory(SERVER, DOMAIN, PORT, DATABASE, USER, PASSWORD);
	}

	public static void createTable(DataAccess aDataAccess) throws Exception
	{
		// Dropping the table also removes triggers on it, such as the audit test's.
		aDataAccess.update("DROP TABLE IF EXISTS person");
		aDataAccess.update("CREATE TABLE person (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), born DATE)");
	}

	@Before
	public void setUp() throws Exception
	{
		dataAccess = new DataAccess(newFactory());
		createTable(dataAccess);
	}
}
