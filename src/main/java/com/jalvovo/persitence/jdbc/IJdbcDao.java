package com.jalvovo.persitence.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Plain JDBC access. Any Connection or Statement obtained here is owned by the caller and must be
 * released through closeStatement and closeConnection.
 */
public interface IJdbcDao {

	/**
	 * 获取 DataSource
	 */
	public DataSource getDataSource();

	/**
	 * 获取 Connection
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * 获取 Statement
	 */
	public Statement getStatement(Connection connection) throws SQLException;

	/**
	 * 获取 PreparedStatement
	 */
	public PreparedStatement getPreparedStatement(Connection connection, String sql) throws SQLException;

	/**
	 * 关闭 Statement
	 */
	public void closeStatement(Statement statement);

	/**
	 * 关闭 Connection
	 */
	public void closeConnection(Connection connection);

	/**
	 * 分页查询，返回Map
	 */
	public List<Map<String, Object>> findPageMaps(String sql, int firstResult, int pageSize) throws SQLException;

	/**
	 * 分页查询，返回数组
	 */
	public List<Object[]> findPageArray(String sql, int firstResult, int pageSize) throws SQLException;

	/**
	 * 查询 by Statement
	 */
	@Deprecated
	public List<Object[]> findArray(String sql) throws SQLException;

	/**
	 * 查询 by PreparedStatement
	 */
	public List<Object[]> findArray(String sql, Object... param) throws SQLException;

	/**
	 * 批量执行 by Statement
	 */
	public int[] executeBatch(String[] sql);

	/**
	 * 执行单条 SQL by Statement
	 */
	public boolean execute(String sql);
}
