/*
 * Abstract base for plain JDBC access over a DataSource that the subclass supplies through
 * callbackDataSource and that is cached on first use. Each query or execute method opens its own
 * connection, runs one statement, copies rows into lists of column-name maps or Object arrays, and
 * closes the statement and then the connection in finally. The query methods propagate
 * SQLException, while execute and executeBatch log it and return false or null. Prepared
 * statements get their values through setPreperParam, which binds them in order.
 */
package com.jalvovo.persitence.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcDao implements IJdbcDao {

	protected final static Logger logger = LoggerFactory.getLogger(JdbcDao.class);

	/**
	 * Filled by checkDataSource on first use and never reset afterwards.
	 */
	private DataSource dataSource;

	@Override
	public DataSource getDataSource() {
		return this.dataSource;
	}

	/**
	 * Called only while the cached DataSource is null, so a subclass returning null is asked again
	 * on each later getConnection.
	 */
	protected abstract DataSource callbackDataSource();

	/**
	 * Precondition for every connection: fails with a NullPointerException when the subclass still
	 * supplies no DataSource.
	 */
	protected void checkDataSource() {
		if (dataSource == null) {
			dataSource = this.callbackDataSource();
		}

		if (dataSource == null) {
			throw new NullPointerException("DataSource 不能为NULL !");
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		checkDataSource();
		return dataSource.getConnection();
	}

	@Override
	public Statement getStatement(Connection connection) throws SQLException {
		// A scroll-insensitive result set is needed for rs.absolute in the paging methods; a
		// forward-only one cannot be positioned.
		return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
	}

	@Override
	public PreparedStatement getPreparedStatement(Connection connection, String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	@Override
	public void closeStatement(Statement statement) {
		// Close errors are swallowed so that closing the connection in the same finally still runs
		// and the query's own exception is not replaced.
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	@Deprecated
	public List<Map<String, Object>> findPageMaps(String sql, int first, int pageSize) throws SQLException {
		Connection connection = null;
		Statement statement = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			connection = getConnection();
			statement = getStatement(connection);
			int count = 1;
			ResultSet rs = statement.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();
			// absolute(first) puts the cursor on row `first`, so next() starts at row first+1:
			// first=10, pageSize=5 returns rows 11 to 15. first=0 starts at row 1, and a `first`
			// past the end gives an empty list.
			if (first == 0 || rs.absolute(first)) {
				while (rs.next()) {
					Map<String, Object> valueMap = new HashMap<String, Object>();
					for (int i = 1; i <= columns; i++) {
						// Keys are column names, so two columns with the same name collide in the
						// HashMap and the later one wins.
						valueMap.put(rsmd.getColumnName(i), rs.getObject(i));
					}
					count++;
					list.add(valueMap);
					// count starts at 1 and is incremented before the test, so exactly pageSize
					// rows are kept; a pageSize of 0 or less still returns the first row.
					if (count > pageSize)
						break;
				}
			}
		} finally {
			closeStatement(statement);
			// The ResultSet is not closed separately; closing its statement here releases it.
			closeConnection(connection);
		}
		return list;
	}

	@Override
	@Deprecated
	public List<Object[]> findPageArray(String sql, int first, int pageSize) throws SQLException {
		Connection connection = null;
		Statement statement = null;
		List<Object[]> list = new ArrayList<Object[]>();
		try {
			connection = getConnection();
			statement = getStatement(connection);
			int count = 1;
			ResultSet rs = statement.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();
			// Same positioning and page-size rule as findPageMaps.
			if (first == 0 || rs.absolute(first)) {
				while (rs.next()) {
					Object[] values = new Object[columns];
					for (int i = 1; i <= columns; i++) {
						values[i - 1] = rs.getObject(i);
					}
					list.add(values);
					count++;
					if (count > pageSize)
						break;
				}
			}
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		return list;
	}

	@Override
	@Deprecated
	public List<Object[]> findArray(String sql) throws SQLException {
		Connection connection = null;
		Statement statement = null;
		List<Object[]> list = new ArrayList<Object[]>();
		try {
			connection = getConnection();
			statement = getStatement(connection);
			ResultSet rs = statement.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();
			while (rs.next()) {
				Object[] values = new Object[columns];
				for (int i = 1; i <= columns; i++) {
					values[i - 1] = rs.getObject(i);
				}
				list.add(values);
			}
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		return list;
	}

	@Override
	public List<Object[]> findArray(String sql, Object... param) throws SQLException {
		Connection connection = null;
		PreparedStatement statement = null;
		List<Object[]> list = new ArrayList<Object[]>();
		try {
			connection = getConnection();
			statement = getPreparedStatement(connection, sql);
			// The array index is 0-based, and setPreperParam shifts it to JDBC's 1-based
			// placeholders.
			for (int index = 0; index < param.length; index++) {
				setPreperParam(statement, param[index], index);
			}
			ResultSet rs = statement.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int columns = rsmd.getColumnCount();
			while (rs.next()) {
				Object[] values = new Object[columns];
				for (int i = 1; i <= columns; i++) {
					values[i - 1] = rs.getObject(i);
				}
				list.add(values);
			}
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		return list;
	}

	@Override
	@Deprecated
	public int[] executeBatch(String[] sqls) {
		Connection connection = null;
		Statement statement = null;
		int[] rs = null;
		try {
			connection = getConnection();
			statement = connection.createStatement();
			for (String sql : sqls) {
				statement.addBatch(sql);
			}
			// Returns the driver's per-statement counts, or null when any SQLException occurs.
			rs = statement.executeBatch();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		return rs;
	}

	/**
	 * Not a JDBC batch: each SQL is prepared and run on its own with params.get(i) on one shared
	 * connection. params needs at least sqls.length entries, or an uncaught
	 * IndexOutOfBoundsException follows. Returns null on SQLException.
	 */
	public int[] executeBatch(String[] sqls, List<Object[]> params) {
		Connection connection = null;
		PreparedStatement statement = null;
		int[] rs = null;
		try {
			connection = getConnection();
			int[] counts = new int[sqls.length];
			for (int i = 0; i < sqls.length; i++) {
				statement = getPreparedStatement(connection, sqls[i]);
				Object[] param = params.get(i);
				for (int index = 0; index < param.length; index++) {
					setPreperParam(statement, param[index], index);
				}
				counts[i] = statement.executeUpdate();
				// Closes each statement before the next is prepared; the close in finally then
				// acts only on the statement of a failed iteration, or on one already closed.
				closeStatement(statement);
			}
			rs = counts;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		return rs;
	}

	@Override
	@Deprecated
	public boolean execute(String sql) {
		Connection connection = null;
		Statement statement = null;
		boolean rs = false;
		try {
			connection = getConnection();
			statement = connection.createStatement();
			// Returns true only when the first result is a ResultSet, so a successful UPDATE
			// yields false, as does any SQLException.
			rs = statement.execute(sql);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		return rs;
	}

	/**
	 * Returns true only when executeUpdate affects at least one row; zero rows and a logged
	 * SQLException both give false.
	 */
	public boolean execute(String sql, Object... params) {
		Connection connection = null;
		PreparedStatement statement = null;
		int rs = 0;
		try {
			connection = getConnection();
			statement = getPreparedStatement(connection, sql);
			for (int index = 0; index < params.length; index++) {
				setPreperParam(statement, params[index], index);
			}
			rs = statement.executeUpdate();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		return rs > 0;
	}

	/**
	 * A null value is bound with setNull and Types.NULL, since setObject cannot infer a type from
	 * null.
	 */
	private void setPreperParam(PreparedStatement statement, Object p, int index) throws SQLException {
		if (statement != null) {
			if (p != null) {
				statement.setObject(index + 1, p);
			} else {
				statement.setNull(index + 1, Types.NULL);
			}
		}
	}
}
