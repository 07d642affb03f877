/*
 * Tests how SQLString quotes, truncates and escapes values, how it builds LIKE conditions with or
 * without wildcard escaping, and how it compares for equality. It also checks that the REGEXP
 * expression from DatabaseUtilImpl runs on the server.
 */
package com.sollavan.common.persist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sollavan.common.persist.LocalDatabase;

public class UtilTest extends LocalDatabase
{
	@Test
	public void toStringQuotesTruncatesAndEscapes()
	{
		// The value is cut to the maximum length before quoting, and input that is already quoted
		// is not quoted twice.
		assertEquals("'abc'", new SQLString("abcdef", 3).toString());
		assertEquals("'abc'", new SQLString("'abc'", 10).toString());
		// A quote and a backslash each get a backslash in front.
		assertEquals("'it\\'s a\\\\b'", new SQLString("it's a\\b", 20).toString());
		assertEquals("null", new SQLString(null, 5).toString());
		// With the third argument false, null becomes an empty quoted string instead of null.
		assertEquals("''", new SQLString(null, 5, false).toString());
	}

	@Test
	public void queryStringEscapesLikeWildcards() throws Exception
	{
		dataAccess.update("INSERT INTO person (name) VALUES ('50%_'), ('50ab')");
		SQLString pattern = new SQLString("50%_", 10);

		// With true, % and _ are escaped and match only themselves, so one row matches; with false
		// they act as wildcards and both rows match.
		assertEquals(1, dataAccess.query("SELECT name FROM person WHERE name " + pattern.getQueryString(true, "LIKE ")).getRowCount());
		assertEquals(2, dataAccess.query("SELECT name FROM person WHERE name " + pattern.getQueryString(false, "LIKE ")).getRowCount());
		// A null pattern gives an is-null test instead of LIKE.
		assertEquals("is null", new SQLString(null, 10).getQueryString(true, "LIKE "));
	}

	@Test
	public void equalsComparesStringsAndSQLStrings()
	{
		SQLString abc = new SQLString("abc", 5);

		assertTrue(abc.equals("abc"));
		assertFalse(abc.equals("abd"));
		assertTrue(abc.equals(new SQLString("'abc'", 5)));
		// SQLStrings with different maximum lengths are not equal, even with the same text.
		assertFalse(abc.equals(new SQLString("abc", 6)));
	}

	@Test
	public void regExpRunsOnTheServer() throws Exception
	{
		DatabaseUtil util = new DatabaseUtilImpl();

		Object matches = dataAccess.query("SELECT " + util.getRegExp("'persist'", "'^per'") + " AS r").getResult().getValue("r");
		Object differs = dataAccess.query("SELECT " + util.getRegExp("'persist'", "'^x'") + " AS r").getResult().getValue("r");
		// REGEXP yields 1 for a match and 0 otherwise.
		assertEquals(1, ((Number) matches).intValue());
		assertEquals(0, ((Number) differs).intValue());
	}
}
