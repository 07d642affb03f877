/*
 * Tests DataAccess on the fresh person table set up for each test. It covers queries read by
 * column label, updates that report whether rows changed, inserts that return the new id, and the
 * rules for transactions and batches. It also covers table and column lookups, column metadata,
 * and the audit variant whose user and program values a trigger records.
 */
package com.sollavan.common.persist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class DataAccessTest extends LocalDatabase
{
	/**
	 * Joins the names in id order with single spaces, so an empty table gives "".
	 */
	private String names() throws Exception
	{
		StringBuilder names = new StringBuilder();
		for (DataSetRow row : dataAccess.query("SELECT name FROM person ORDER BY id"))
			names.append(row.getValue("name")).append(" ");
		return names.toString().trim();
	}

	@Test
	public void queryReturnsRowsByLabel() throws Exception
	{
		dataAccess.update("INSERT INTO person (name) VALUES ('Ada'), ('Alan')");

		DataSet all = dataAccess.query("SELECT id, name AS Who FROM person ORDER BY id");
		assertEquals(2, all.getRowCount());
		// Labels match regardless of case: "WHO" finds the alias Who, and "Name" below finds name.
		assertEquals("Alan", all.getRow(1).getValue("WHO"));
		// getResult gives null for two rows, so it suits queries that expect a single row.
		assertNull(all.getResult());

		assertEquals("Ada", dataAccess.query("SELECT name FROM person WHERE name = ?", "Ada").getResult().getValue("Name"));

		// Two arguments for one placeholder are refused.
		assertThrows(IllegalArgumentException.class, () -> dataAccess.query("SELECT name FROM person WHERE name = ?", "Ada", "Alan"));
	}

	@Test
	public void updateTellsWhetherRowsChanged() throws Exception
	{
		dataAccess.update("INSERT INTO person (name) VALUES ('Ada')");

		assertTrue(dataAccess.update("UPDATE person SET name = 'Grace' WHERE name = 'Ada'"));
		// The second run matches no row, so it reports false.
		assertFalse(dataAccess.update("UPDATE person SET name = 'Grace' WHERE name = 'Ada'"));
		assertTrue(dataAccess.update("UPDATE person SET name = ? WHERE name = ?", "Ada", "Grace"));
		assertFalse(dataAccess.update("UPDATE person SET name = ? WHERE name = ?", "Ada", "Grace"));
	}

	@Test
	public void insertReturnsTheNewId() throws Exception
	{
		assertEquals(1, dataAccess.insert("INSERT INTO person (name) VALUES ('Ada')"));
		assertEquals(2, dataAccess.insert("INSERT INTO person (name) VALUES (?)", "Alan"));
		// Ids start at 1 in the fresh table, and an insert that adds no row returns -1.
		assertEquals(-1, dataAccess.insert("INSERT INTO person (name) SELECT name FROM person WHERE id = 0"));
	}

	@Test
	public void transactionsCommitOrRollBack() throws Exception
	{
		dataAccess.startTransaction();
		dataAccess.insert("INSERT INTO person (name) VALUES ('Committed')");
		// A second startTransaction while one is open is refused.
		assertThrows(IllegalArgumentException.class, () -> dataAccess.startTransaction());
		dataAccess.commit();
		// commit leaves the transaction open, so this insert is undone by endTransaction(false).
		dataAccess.insert("INSERT INTO person (name) VALUES ('RolledBack')");
		dataAccess.endTransaction(false);

		// a commit that fails on a lost connection still ends the transaction
		dataAccess.startTransaction();
		Object id = dataAccess.query("SELECT CONNECTION_ID() AS id").getResult().getValue("id");
		// KILL from a second connection ends this one's session, so the commit fails.
		new DataAccess(newFactory()).update("KILL " + id);
		assertThrows(SQLException.class, () -> dataAccess.endTransaction(true));

		// Starting again succeeds, which shows the failed endTransaction still cleared the
		// transaction.
		dataAccess.startTransaction();
		dataAccess.insert("INSERT INTO person (name) VALUES ('Ended')");
		dataAccess.endTransaction(true);

		// commit needs an open transaction.
		assertThrows(IllegalArgumentException.class, () -> dataAccess.commit());
		assertEquals("Committed Ended", names());
	}

	@Test
	public void batchesQueueStatementsUntilExecuted() throws Exception
	{
		// A batch can only start inside a transaction.
		assertThrows(IllegalArgumentException.class, () -> dataAccess.startBatch());

		dataAccess.startTransaction();
		// executeBatch needs a started batch.
		assertThrows(IllegalArgumentException.class, () -> dataAccess.executeBatch());

		dataAccess.startBatch();
		dataAccess.update("INSERT INTO person (name) VALUES ('A')");
		dataAccess.insert("INSERT INTO person (name) VALUES ('B')");
		// Queued statements have not run yet, although the query itself runs at once.
		assertEquals("", names());
		// executeBatch returns one update count per queued statement, in queue order.
		assertArrayEquals(new int[] {1, 1}, dataAccess.executeBatch());

		dataAccess.startBatch();
		dataAccess.insert("INSERT INTO person (name) VALUES (?)", "C");
		dataAccess.update("INSERT INTO person (name) VALUES (?)", "D");
		// This parameterized UPDATE is refused while the batch holds the queued inserts.
		assertThrows(IllegalArgumentException.class, () -> dataAccess.update("UPDATE person SET name = ?", "E"));
		assertArrayEquals(new int[] {1, 1}, dataAccess.executeBatch());
		// executeBatch ended the batch, so F runs at once and is committed with the rest.
		dataAccess.insert("INSERT INTO person (name) VALUES (?)", "F");
		dataAccess.endTransaction(true);

		// a transaction that ends without executing its batch ends the batch too
		dataAccess.startTransaction();
		dataAccess.startBatch();
		dataAccess.update("INSERT INTO person (name) VALUES ('Dropped')");
		dataAccess.endTransaction(false);
		// G is inserted at once, which shows no batch is left after the rollback.
		dataAccess.update("INSERT INTO person (name) VALUES ('G')");

		assertEquals("A B C D F G", names());
	}

	@Test
	public void tablesAndColumnsAreFound() throws Exception
	{
		assertTrue(dataAccess.tableExists("person"));
		assertFalse(dataAccess.tableExists("nobody"));
		assertTrue(dataAccess.columnExists("person", "born"));
		assertFalse(dataAccess.columnExists("person", "died"));
	}

	@Test
	public void dataSetDescribesItsColumns() throws Exception
	{
		DataSet people = dataAccess.query("SELECT id, name AS who, born FROM person");

		// The table name and types come from the result's metadata, and the alias who still maps
		// to the name column.
		assertEquals("person", people.getTableName());
		// Type names are given as Java classes, while getColumnSQLType gives the database's own
		// type names.
		assertEquals("java.lang.Integer", people.getColumnType("id"));
		assertEquals("java.lang.String", people.getColumnType("who"));
		assertEquals("VARCHAR", people.getColumnSQLType("who"));
		assertEquals("DATE", people.getColumnSQLType("born"));
	}

	@Test
	public void auditTagsEachUpdateWithUserAndProgram() throws Exception
	{
		dataAccess.update("DROP TABLE IF EXISTS audit_log");
		dataAccess.update("CREATE TABLE audit_log (who VARCHAR(40), app VARCHAR(40))");
		// For each inserted person the trigger copies the session variables @webusr and @webapp,
		// so audit_log shows what DataAccessAudit set on the connection.
		dataAccess.update("CREATE TRIGGER person_audit AFTER INSERT ON person FOR EACH ROW"
				+ " INSERT INTO audit_log VALUES (@webusr, @webapp)");

		PooledConnectionFactory pool = new PooledConnectionFactory(newFactory());
		// The apostrophe checks that the user value reaches the server escaped and is logged
		// unchanged.
		new DataAccessAudit(newFactory(), "o'brien", "intake").update("INSERT INTO person (name) VALUES ('A')");
		// The pooled path and the batched path below must set the same variables before their
		// inserts.
		new DataAccessAudit(pool, "ada", "review").update("INSERT INTO person (name) VALUES (?)", "B");
		pool.shutdown();

		DataAccessAudit batched = new DataAccessAudit(newFactory(), "eve", "batch");
		batched.startTransaction();
		batched.startBatch();
		batched.update("INSERT INTO person (name) VALUES (?)", "C");
		batched.executeBatch();
		batched.endTransaction(true);

		DataSet log = dataAccess.query("SELECT who, app FROM audit_log");
		assertEquals("o'brien", log.getRow(0).getValue("who"));
		assertEquals("intake", log.getRow(0).getValue("app"));
		assertEquals("ada", log.getRow(1).getValue("who"));
		assertEquals("review", log.getRow(1).getValue("app"));
		assertEquals("eve", log.getRow(2).getValue("who"));
	}
}
