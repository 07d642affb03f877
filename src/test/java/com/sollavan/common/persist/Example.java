package com.sollavan.common.persist;

/*
 * Connects to the local MariaDB, creates a table, inserts two rows and prints them back
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		DataAccess dataAccess = new DataAccess(LocalDatabase.newFactory());

		// The table is dropped and made again, so every run starts from id 1.
		LocalDatabase.createTable(dataAccess);

		long ada = dataAccess.insert("INSERT INTO person (name, born) VALUES (?, ?)", "Ada", "1815-12-10");
		long alan = dataAccess.insert("INSERT INTO person (name, born) VALUES ('Alan', '1912-06-23')");
		System.out.println("inserted ids " + ada + " and " + alan);

		// Starting at ada's id, both rows print.
		DataSet people = dataAccess.query("SELECT id, name, born FROM person WHERE id >= ? ORDER BY id", ada);
		System.out.print(people);
	}
}
