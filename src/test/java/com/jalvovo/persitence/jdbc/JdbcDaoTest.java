/*
 * Exercises JdbcDao on the reset item table: array and map queries with and without parameters,
 * paging by offset and size, single and batch execution, connection release after failed queries,
 * and the failure when no data source is supplied.
 */
package com.jalvovo.persitence.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalvovo.persitence.ItemTestBase;
import com.jolbox.bonecp.BoneCPDataSource;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;

public class JdbcDaoTest extends ItemTestBase {

	/**
	 * Takes the last value of each row, which is the name in every query here, so one- and
	 * two-column selects compare alike.
	 */
	private static Object[] names(List<Object[]> rows) {
		Object[] names = new Object[rows.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = rows.get(i)[rows.get(i).length - 1];
		}
		return names;
	}

	@Test
	public void findsArraysPlainAndWithParameters() throws Exception {
		assertArrayEquals(new Object[] { "apple", "pear", "plum" }, names(jdbc.findArray("select name from item order by id")));
		// Only plum has an id above 1 and matches p%m.
		assertArrayEquals(new Object[] { "plum" }, names(jdbc.findArray("select id, name from item where id > ? and name like ?", 1, "p%m")));
	}

	@Test
	public void findsPages() throws Exception {
		String sql = "select id, name from item order by id";
		assertArrayEquals(new Object[] { "apple", "pear" }, names(jdbc.findPageArray(sql, 0, 2)));
		// Offset 2 with size 2 leaves just plum, as the table holds three rows.
		assertArrayEquals(new Object[] { "plum" }, names(jdbc.findPageArray(sql, 2, 2)));
		List<Map<String, Object>> maps = jdbc.findPageMaps(sql, 1, 1);
		assertEquals(1, maps.size());
		assertEquals("pear", maps.get(0).get("NAME"));
		assertEquals("apple", jdbc.findPageMaps(sql, 0, 1).get(0).get("NAME"));
	}

	@Test
	public void executesPlainAndWithParameters() throws Exception {
		// The plain form returns false even though one row changes.
		assertFalse(jdbc.execute("update item set name = 'fig' where id = 1"));
		// Only id 3 qualifies, and the changed row gives true.
		assertTrue(jdbc.execute("update item set name = ? where id > ?", "kiwi", 2));
		// No row has an id above 3, so zero changes give false.
		assertFalse(jdbc.execute("update item set name = ? where id > ?", "kiwi", 3));
		// A failing statement on a missing table yields false, not an exception.
		assertFalse(jdbc.execute("update no_such_table set name = ?", "kiwi"));
		// A null parameter is stored as SQL null, so pear's name becomes null.
		assertTrue(jdbc.execute("update item set name = ? where id = ?", null, 2));
		assertArrayEquals(new Object[] { "fig", null, "kiwi" }, names(jdbc.findArray("select name from item order by id")));
	}

	@Test
	public void executesBatchesPlainAndWithParameters() throws Exception {
		// Results are per-statement row counts: one row deleted, then the two left renamed to fig.
		assertArrayEquals(new int[] { 1, 2 }, jdbc.executeBatch(new String[] { "delete from item where id = 1",
				"update item set name = 'fig'" }));
		// Each parameter array binds to the statement at the same index: the insert adds plum as
		// id 4, then ids 3 and 4 become pear.
		assertArrayEquals(new int[] { 1, 2 }, jdbc.executeBatch(new String[] { "insert into item (name) values (?)",
				"update item set name = ? where id > ?" }, Arrays.asList(new Object[] { "plum" }, new Object[] { "pear", 2 })));
		assertArrayEquals(new Object[] { "fig", "pear", "pear" }, names(jdbc.findArray("select name from item order by id")));
		// A failing batch returns null, not an exception.
		assertNull(jdbc.executeBatch(new String[] { "update no_such_table set name = ?" }, Arrays.<Object[]> asList(new Object[] { "fig" })));
	}

	@Test
	public void releasesConnectionsWhenQueriesFail() throws Exception {
		String sql = "select no_such_column from item";
		assertThrows(SQLException.class, () -> jdbc.findArray(sql));
		assertThrows(SQLException.class, () -> jdbc.findArray(sql, 1));
		assertThrows(SQLException.class, () -> jdbc.findPageMaps(sql, 0, 1));
		assertThrows(SQLException.class, () -> jdbc.findPageArray(sql, 0, 1));
		// The cast holds because the pool is the BoneCP one from the iBatis client; zero leased
		// shows every failed query gave its connection back.
		assertEquals(0, ((BoneCPDataSource) jdbc.getDataSource()).getTotalLeased());
	}

	/**
	 * A null from the callback surfaces as NullPointerException once getConnection runs.
	 */
	@Test(expected = NullPointerException.class)
	public void failsWithoutDataSource() throws Exception {
		new JdbcDao() {
			@Override
			protected DataSource callbackDataSource() {
				return null;
			}
		}.getConnection();
	}
}
