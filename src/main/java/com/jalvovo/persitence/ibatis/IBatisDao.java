/*
 * Runs named iBatis mapped statements (single-object, list, map, update, insert and delete)
 * through one SqlMapClient and brackets each call with debug-level timing traces. The client is
 * built from the XML resource in `resource` and cached in `sqlMapClientTemplate`, or injected
 * through setSqlMapClient, and every operation fetches it through getSqlMapClient. Each operation
 * calls startTrace before the query and endTrace after it with a size figure derived from the
 * result. getSqlStatement renders a statement's SQL by reaching into the client's executor
 * delegate, so it needs the client to be a SqlMapClientImpl.
 */
package com.jalvovo.persitence.ibatis;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.client.SqlMapException;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.scope.SessionScope;
import com.ibatis.sqlmap.engine.scope.StatementScope;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBatisDao implements IIBatisDao {

	protected static Logger logger = LoggerFactory.getLogger(IBatisDao.class);

	/**
	 * Classpath location read by getSqlMapClientTemplate; the String constructor replaces it
	 * before building, and reload rebuilds from whatever it holds then.
	 */
	protected String resource = "META-INF/configuration-iq.xml";

	/**
	 * Framing line printed at the start of startTrace's output and the end of endTrace's, so each
	 * statement's debug output appears as one block.
	 */
	private String line = "----------------------------------------------------------------------------------------";

	/**
	 * Null until it is first built or injected; reload sets it back to null and rebuilds it.
	 */
	private SqlMapClient sqlMapClientTemplate;

	/**
	 * Builds the client at construction, so a missing or unreadable resource fails here with a
	 * RuntimeException rather than on the first query.
	 */
	public IBatisDao() {
		getSqlMapClient();
	}

	public IBatisDao(String resource) {
		this.resource = resource;
		getSqlMapClient();
	}

	/**
	 * The flag is not read and nothing is built here; the client comes from setSqlMapClient or is
	 * built from the default resource on the first getSqlMapClient call.
	 */
	public IBatisDao(boolean springMode) {
	}

	public SqlMapClient getSqlMapClient() {
		return (this.sqlMapClientTemplate != null) ? this.sqlMapClientTemplate : getSqlMapClientTemplate();
	}

	public void setSqlMapClient(SqlMapClient sqlMapClient) {
		this.sqlMapClientTemplate = sqlMapClient;
	}

	/**
	 * Throws away any cached or injected client and builds a new one from `resource`.
	 */
	protected final void reload() {
		this.sqlMapClientTemplate = null;
		this.getSqlMapClientTemplate();
	}

	/**
	 * The reader is closed by try-with-resources after the build. An IOException is logged and
	 * rethrown unchecked; other exceptions from the builder propagate as they are.
	 */
	private final SqlMapClient getSqlMapClientTemplate() {
		try (Reader reader = Resources.getResourceAsReader(this.resource)) {
			this.sqlMapClientTemplate = SqlMapClientBuilder.buildSqlMapClient(reader);
		} catch (IOException e) {
			logger.error("Initialization of Ibatis DAO failed", e);
			throw new RuntimeException("Something bad happened while building the SqlMapClient instance.", e);
		}
		return this.sqlMapClientTemplate;
	}

	@Override
	public <T> T getObject(String statementId) throws SQLException {
		long sTime = startTrace(statementId, null);
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller's
		// assignment, not here.
		T actual = (T) getSqlMapClient().queryForObject(statementId);
		// Size rule: an Integer result such as a count of 42 is logged as 42, a List of 3 rows as
		// 3, and anything else, null included, as 0.
		Integer size = 0;
		if (actual != null) {
			if (actual instanceof Integer)
				size = (Integer) actual;
			if (actual instanceof List<?>)
				size = ((List<?>) actual).size();
		}
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public <T> T getObject(String statementId, Object parameterObject) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		T actual = (T) getSqlMapClient().queryForObject(statementId, parameterObject);
		Integer size = 0;
		if (actual != null) {
			if (actual instanceof Integer)
				size = (Integer) actual;
			if (actual instanceof List<?>)
				size = ((List<?>) actual).size();
		}
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public <T> T getObject(String statementId, Object parameterObject, Object resultObject) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		// resultObject is passed to iBatis as the object the row is mapped into.
		T actual = (T) getSqlMapClient().queryForObject(statementId, parameterObject, resultObject);
		Integer size = 0;
		if (actual != null) {
			if (actual instanceof Integer)
				size = (Integer) actual;
			if (actual instanceof List<?>)
				size = ((List<?>) actual).size();
		}
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public <T> List<T> getList(String statementId) throws SQLException {
		long sTime = startTrace(statementId, null);
		List<T> actual = getSqlMapClient().queryForList(statementId);
		// A null list is logged as size 0.
		Integer size = actual == null ? 0 : actual.size();
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public <T> List<T> getList(String statementId, Object parameterObject) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		List<T> actual = getSqlMapClient().queryForList(statementId, parameterObject);
		Integer size = actual == null ? 0 : actual.size();
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public <T> List<T> getList(String statementId, int skip, int max) throws SQLException {
		long sTime = startTrace(statementId, null);
		// iBatis skips the first `skip` rows and returns at most `max`, so skip=20, max=10 gives
		// rows 21 to 30.
		List<T> actual = getSqlMapClient().queryForList(statementId, skip, max);
		Integer size = actual == null ? 0 : actual.size();
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public <T> List<T> getList(String statementId, Object parameterObject, int skip, int max) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		List<T> actual = getSqlMapClient().queryForList(statementId, parameterObject, skip, max);
		Integer size = actual == null ? 0 : actual.size();
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public <K, V> Map<K, V> getMap(String statementId, String key) throws SQLException {
		return this.getMap(statementId, null, key);
	}

	@Override
	public <K, V> Map<K, V> getMap(String statementId, Object parameterObject, String key) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		Map<K, V> actual = getSqlMapClient().queryForMap(statementId, parameterObject, key);
		Integer size = actual == null ? 0 : actual.size();
		endTrace(sTime, size);
		return actual;
	}

	@Override
	public Integer update(String statementId) throws SQLException {
		return this.update(statementId, null);
	}

	@Override
	public Integer update(String statementId, Object parameterObject) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		// A null parameter selects the iBatis overload without one, so update(id) and update(id,
		// null) run the same call; the row count is also logged as the size.
		Integer actual = (parameterObject == null) ? getSqlMapClient().update(statementId)
				: getSqlMapClient().update(statementId, parameterObject);
		endTrace(sTime, actual);
		return actual;
	}

	@Override
	public Object insert(String statementId) throws SQLException {
		return insert(statementId, null);
	}

	@Override
	public Object insert(String statementId, Object parameterObject) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		// Same null-parameter dispatch as update; the returned key is whatever the insert
		// statement's selectKey yields, and may be null.
		Object actual = (parameterObject == null) ? getSqlMapClient().insert(statementId)
				: getSqlMapClient().insert(statementId, parameterObject);
		// A numeric generated key is logged as the size. Otherwise 1 is logged.
		endTrace(sTime, (actual instanceof Number) ? ((Number) actual).intValue() : 1);
		return actual;
	}

	@Override
	public Integer delete(String statementId) throws SQLException {
		return this.delete(statementId, null);
	}

	@Override
	public Integer delete(String statementId, Object parameterObject) throws SQLException {
		long sTime = startTrace(statementId, parameterObject);
		Integer actual = (parameterObject == null) ? getSqlMapClient().delete(statementId)
				: getSqlMapClient().delete(statementId, parameterObject);
		endTrace(sTime, actual);
		return actual;
	}

	@Override
	public String getSqlStatement(String statementId, Object parameterObject) {
		// getDelegate casts the client, so an injected client that is not a SqlMapClientImpl fails
		// here with a ClassCastException.
		SqlMapExecutorDelegate delegate = this.getDelegate();
		MappedStatement mappedStatement = null;
		try {
			mappedStatement = delegate.getMappedStatement(statementId);
		} catch (SqlMapException e) {
			// iBatis throws for an unknown id instead of returning null.
		}
		if (mappedStatement != null) {
			// A fresh SessionScope and StatementScope bound to the mapped statement give getSql
			// the context it needs to render the dynamic SQL for this parameter without running
			// it.
			SessionScope sessionScope = new SessionScope();
			sessionScope.incrementRequestStackDepth();
			StatementScope request = new StatementScope(sessionScope);
			request.setStatement(mappedStatement);
			String sql = mappedStatement.getSql().getSql(request, parameterObject).trim();
			sql = sql.replaceAll("(^\\s*)|(\\s*$)", "");
			// Collapses every whitespace run to one space, e.g. "SELECT *\n\t  FROM t" becomes
			// "SELECT * FROM t".
			sql = sql.replaceAll("\\s+", " ");
			return sql;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("There is not a statement named " + statementId + " in this SqlMap. ");
		}
		// An unknown id yields an empty string, not null, so the debug trace prints a blank SQL
		// line instead of failing.
		return "";
	}

	/**
	 * Always returns the start time; rendering the SQL happens only with debug on and after the
	 * clock starts, so it is counted in TOTAL TIME too: 3 ms of rendering plus a 10 ms query logs
	 * COST:3 and TOTAL TIME: 13.
	 */
	private long startTrace(String statementId, Object parameterObject) {
		long sTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			String paramType = parameterObject == null ? "null" : parameterObject.getClass().getName();
			String statementInfo = getSqlStatement(statementId, parameterObject);
			logger.debug(String.format("\n%s\nSTATEMENT: [%s]\nPARAM_ENTITY: [%s]\n%s\nCOST:%s", line, statementId,
					paramType, statementInfo, System.currentTimeMillis() - sTime));
		}
		return sTime;
	}

	/**
	 * Elapsed time is computed even when debug is off, but it is only logged with debug on.
	 */
	private void endTrace(long sTime, int size) {
		long useTime = System.currentTimeMillis() - sTime;
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("\nTOTAL TIME: %d(ms)\nSIZE: %d\n%s", useTime, size, line));
		}
	}

	private SqlMapExecutorDelegate getDelegate() {
		return ((SqlMapClientImpl) getSqlMapClient()).getDelegate();
	}
}
