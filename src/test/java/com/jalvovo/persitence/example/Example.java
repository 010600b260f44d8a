/*
 * Runs the library end to end: it creates the item table through iBatis, inserts three names while
 * printing each generated key, then prints the count and the full list. Last, it reads rows with
 * an id above 1 through plain JDBC. The JdbcDao's callback returns the iBatis client's data
 * source, so both DAOs work on one pool.
 */
package com.jalvovo.persitence.example;

import com.jalvovo.persitence.ibatis.IBatisDao;
import com.jalvovo.persitence.jdbc.JdbcDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The caller's part: META-INF/configuration-iq.xml and META-INF/item.xml, an IBatisDao over them,
 * and a JdbcDao on the same BoneCP pool.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		final IBatisDao ibatis = new IBatisDao();
		// ibatis is final so the anonymous subclass can capture it.
		JdbcDao jdbc = new JdbcDao() {
			@Override
			protected DataSource callbackDataSource() {
				return ibatis.getSqlMapClient().getDataSource();
			}
		};
		ibatis.update("item.create");
		for (String name : new String[] { "apple", "pear", "plum" }) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", name);
			System.out.println("inserted id " + ibatis.insert("item.insert", item));
		}
		System.out.println("count: " + ibatis.getObject("item.count"));
		System.out.println("list: " + ibatis.getList("item.list", null));
		for (Object[] row : jdbc.findArray("select id, name from item where id > ?", 1)) {
			System.out.println("jdbc: " + Arrays.toString(row));
		}
	}
}
