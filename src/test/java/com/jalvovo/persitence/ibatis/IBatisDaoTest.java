/*
 * Checks IBatisDao against the item statements on the reset three-row table: building clients from
 * a default, named or boolean-flagged resource; object, list, paged and keyed-map reads; generated
 * keys; row counts; and one-line SQL rendering.
 */
package com.jalvovo.persitence.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.jalvovo.persitence.ItemTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IBatisDaoTest extends ItemTestBase {

	/**
	 * Builds a parameter map with both keys present, even when a value is null.
	 */
	private static Map<String, Object> item(Object id, String name) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("id", id);
		item.put("name", name);
		return item;
	}

	@Test
	public void buildsClientFromDefaultNamedOrLazyResource() throws Exception {
		assertEquals(3, new IBatisDao("META-INF/configuration-iq.xml").<Integer> getObject("item.count").intValue());
		assertEquals(3, new IBatisDao(true).<Integer> getObject("item.count").intValue());
		try {
			new IBatisDao("META-INF/missing.xml");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Something bad happened while building the SqlMapClient instance.", e.getMessage());
		}
	}

	@Test
	public void readsObjectsListsAndMaps() throws Exception {
		assertEquals(3, ibatis.<Integer> getObject("item.count").intValue());
		// Rows come back keyed by upper-case column labels, so lookups use NAME and ID.
		assertEquals("pear", ibatis.<Map<?, ?>> getObject("item.get", 2).get("NAME"));
		Map<String, Object> result = new HashMap<String, Object>();
		// The three-argument form fills the caller's map and returns that same instance.
		assertSame(result, ibatis.getObject("item.get", 3, result));
		assertEquals("plum", result.get("NAME"));

		assertEquals(3, ibatis.getList("item.list").size());
		List<Map<?, ?>> pears = ibatis.getList("item.list", item(null, "pear"));
		assertEquals(1, pears.size());
		assertEquals(2, pears.get(0).get("ID"));
		// With arguments 1 and 1 the page holds only the second row, pear.
		List<Map<?, ?>> page = ibatis.getList("item.list", 1, 1);
		assertEquals(1, page.size());
		assertEquals("pear", page.get(0).get("NAME"));

		// Rows are keyed by their NAME value, so plum maps to the row with ID 3.
		Map<String, Map<?, ?>> byName = ibatis.getMap("item.list", "NAME");
		assertEquals(3, byName.get("plum").get("ID"));
	}

	@Test
	public void writesReturnKeysAndRowCounts() throws Exception {
		// The identity was restarted and three rows inserted, so the next key is 4, returned as a
		// Long.
		assertEquals(4L, ibatis.insert("item.insert", item(null, "fig")));
		assertEquals(Integer.valueOf(1), ibatis.update("item.rename", item(1, "quince")));
		assertEquals("quince", ibatis.<Map<?, ?>> getObject("item.get", 1).get("NAME"));
		// Four rows exist here; with parameter 1 the delete reports 3 affected, leaving the single
		// row counted next.
		assertEquals(Integer.valueOf(3), ibatis.delete("item.delete", 1));
		assertEquals(1, ibatis.<Integer> getObject("item.count").intValue());
	}

	@Test
	public void rendersSqlOnOneLine() {
		// Line breaks and indentation in the mapped SQL collapse to single spaces; a name adds the
		// where clause and null omits it.
		assertEquals("select id, name from item where name = ? order by id",
				ibatis.getSqlStatement("item.list", item(null, "pear")));
		assertEquals("select id, name from item order by id", ibatis.getSqlStatement("item.list", null));
		// An unknown statement id renders as an empty string, not an exception.
		assertEquals("", ibatis.getSqlStatement("no.such.id", null));
	}
}
