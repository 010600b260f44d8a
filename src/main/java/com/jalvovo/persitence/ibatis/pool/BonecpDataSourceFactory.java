/*
 * Hands the iBatis data-source properties map to BonecpConfiguration and keeps the DataSource it
 * returns; getDataSource returns null until initialize has run.
 */
package com.jalvovo.persitence.ibatis.pool;

import com.ibatis.sqlmap.engine.datasource.DataSourceFactory;

import java.util.Map;

import javax.sql.DataSource;

public class BonecpDataSourceFactory implements DataSourceFactory {

	private DataSource dataSource;
	
	@SuppressWarnings({ "unchecked", "rawtypes"})
	public void initialize(Map map) {
		this.dataSource = new BonecpConfiguration(map).getDataSource();
	}

	public DataSource getDataSource() {
		return this.dataSource;
	}

}
