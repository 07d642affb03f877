/*
 * Tests the three connection factories against the local database. The driver factory passes
 * driver options through, and the JNDI factory finds a data source bound under java:/ plus the
 * database name. The pool opens connections on initialize, leases and reuses them, opens more when
 * all are leased, and closes all of them on shutdown.
 */
package com.sollavan.common.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import javax.naming.InitialContext;

import org.junit.Test;

import com.mysql.cj.jdbc.MysqlDataSource;

public class ConnectionFactoryTest extends LocalDatabase
{
	@Test
	public void driverFactoryConnectsWithItsOptions() throws Exception
	{
		DriverConnectionFactory factory = newFactory();
		// sessionVariables makes the driver set the session variable on connect, so the query
		// below can read it back.
		factory.setOption("sessionVariables", "wait_timeout=77");
		DataAccess optioned = new DataAccess(factory);

		// The zero date is stored here so the read below shows this connection returns it as null.
		optioned.update("INSERT INTO person (name, born) VALUES ('Nobody', '0000-00-00')");
		DataSetRow row = optioned.query("SELECT born, @@session.wait_timeout AS w FROM person").getResult();

		assertNull(row.getValue("born"));
		assertEquals(77, ((Number) row.getValue("w")).intValue());
	}

	@Test
	public void jndiFactoryUsesTheBoundDataSource() throws Exception
	{
		MysqlDataSource dataSource = new MysqlDataSource();
		dataSource.setUrl("jdbc:mysql://" + SERVER + "." + DOMAIN + ":" + PORT + "/" + DATABASE);
		dataSource.setUser(USER);
		dataSource.setPassword(PASSWORD);
		// rebind replaces any earlier binding under the same name, so the test can run again in
		// the same JVM.
		new InitialContext().rebind("java:/" + DATABASE, dataSource);

		DataAccess jndi = new DataAccess(new JNDIConnectionFactory());
		assertEquals(DATABASE, jndi.query("SELECT DATABASE() AS db").getResult().getValue("db"));
		assertNull(jndi.query("SELECT TIMESTAMP '0000-00-00 00:00:00' AS t").getResult().getValue("t"));

		// A name with nothing bound shows up as a SQLException.
		assertThrows(SQLException.class, () -> new DataAccess(new JNDIConnectionFactory("unbound")).query("SELECT 1"));
	}

	@Test
	public void pooledFactoryLeasesAndReusesConnections() throws Exception
	{
		// the pool's connections are the only ones on information_schema, so they can be counted
		PooledConnectionFactory pool = new PooledConnectionFactory(
				new DriverConnectionFactory(SERVER, DOMAIN, PORT, "information_schema", USER, PASSWORD));
		pool.initialize();
		// The server's process list shows two open connections right after initialize, before any
		// is leased.
		assertEquals(2, ((Number) dataAccess.query("SELECT COUNT(*) AS n FROM information_schema.PROCESSLIST"
				+ " WHERE DB = 'information_schema'").getResult().getValue("n")).intValue());

		// what is not committed when a connection goes back to the pool is rolled back
		PooledConnection first = (PooledConnection) pool.getConnection();
		assertTrue(first.isInUse());
		first.setAutoCommit(false);
		first.createStatement().executeUpdate("INSERT INTO " + DATABASE + ".person (name) VALUES ('Dropped')");
		first.close();
		// With the insert undone, the query finds no row to return.
		assertNull(dataAccess.query("SELECT name FROM person").getResult());
		assertFalse(first.isInUse());
		// A returned connection is handed out again, so the same object comes back.
		assertSame(first, pool.getConnection());

		PooledConnection second = (PooledConnection) pool.getConnection();
		// Both initial connections are now leased, so this request makes the pool open a third.
		PooledConnection added = (PooledConnection) pool.getConnection();
		assertNotSame(first, second);
		assertNotSame(first, added);
		assertNotSame(second, added);
		first.close();

		assertEquals("information_schema", new DataAccess(pool).query("SELECT DATABASE() AS db").getResult().getValue("db"));
		// The DataAccess gave back the connection it used, leaving first free.
		assertFalse(first.isInUse());

		pool.shutdown();
		// Shutdown closes leased connections too, including the one opened beyond the initial two.
		assertTrue(first.isClosed());
		assertTrue(added.isClosed());
	}
}
