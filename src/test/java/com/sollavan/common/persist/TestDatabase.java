package com.sollavan.common.persist;

/*
 * The connection settings of the local MariaDB that scripts/start-mariadb.sh starts,
 * shared by the tests and the example, and the table they work on
 */
public class TestDatabase
{
	// DriverConnectionFactory connects to server + "." + domain: 127.0.0.1
	public static final String SERVER = "127.0.0";
	public static final String DOMAIN = "1";
	public static final int PORT = 3306;
	public static final String DATABASE = "genericd";
	public static final String USER = "persist";
	public static final String PASSWORD = "persist";

	public static DriverConnectionFactory newFactory()
	{
		return new DriverConnectionFactory(SERVER, DOMAIN, PORT, DATABASE, USER, PASSWORD);
	}

	public static void createTable(DataAccess aDataAccess) throws Exception
	{
		aDataAccess.update("DROP TABLE IF EXISTS person");
		aDataAccess.update("CREATE TABLE person (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), born DATE)");
	}
}
