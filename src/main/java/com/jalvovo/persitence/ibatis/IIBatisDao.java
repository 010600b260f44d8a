/*
 * Declares the statement-id based iBatis operations that IBatisDao implements: object, list and
 * map queries, and update, insert and delete, each with or without a parameter object, plus
 * rendering a statement's SQL for inspection.
 */
package com.jalvovo.persitence.ibatis;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IIBatisDao {

	public <T> T getObject(String statementId) throws SQLException;

	public <T> T getObject(String statementId, Object parameterObject) throws SQLException;

	public <T> T getObject(String statementId, Object parameterObject, Object resultObject) throws SQLException;

	public <T> List<T> getList(String statementId) throws SQLException;

	public <T> List<T> getList(String statementId, Object parameterObject) throws SQLException;

	/**
	 * skip is the number of leading rows to pass over and max the most rows to return.
	 */
	public <T> List<T> getList(String statementId, int skip, int max) throws SQLException;

	public <T> List<T> getList(String statementId, Object parameterObject, int skip, int max) throws SQLException;

	/**
	 * key names the result property whose value becomes each map entry's key.
	 */
	public <K, V> Map<K, V> getMap(String statementId, String key) throws SQLException;

	public <K, V> Map<K, V> getMap(String statementId, Object parameterObject, String key) throws SQLException;

	public Integer update(String statementId) throws SQLException;

	public Integer update(String statementId, Object parameterObject) throws SQLException;

	public Object insert(String statementId) throws SQLException;

	public Object insert(String statementId, Object parameterObject) throws SQLException;

	public Integer delete(String statementId) throws SQLException;

	public Integer delete(String statementId, Object parameterObject) throws SQLException;

	public String getSqlStatement(String statementId, Object parameterObject);

}
