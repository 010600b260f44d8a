/*
 * Shared fixture for the item tests: one IBatisDao, plus a JdbcDao whose callback returns that
 * client's data source, both static, so every test uses one pool.
 */
package com.jalvovo.persitence;

import com.jalvovo.persitence.ibatis.IBatisDao;
import com.jalvovo.persitence.jdbc.JdbcDao;

import javax.sql.DataSource;

import org.junit.Before;

/**
 * Joins the DAOs as the example does and resets the item table to apple, pear, plum (ids 1 to 3).
 */
public abstract class ItemTestBase {

	protected static final IBatisDao ibatis = new IBatisDao();

	protected static final JdbcDao jdbc = new JdbcDao() {
		@Override
		protected DataSource callbackDataSource() {
			return ibatis.getSqlMapClient().getDataSource();
		}
	};

	@Before
	public void reset() throws Exception {
		ibatis.update("item.create");
		// Restarting the identity means rows inserted during a test get ids from 4 onward.
		jdbc.executeBatch(new String[] { "truncate table item restart identity",
				"insert into item (name) values ('apple'), ('pear'), ('plum')" });
	}
}
