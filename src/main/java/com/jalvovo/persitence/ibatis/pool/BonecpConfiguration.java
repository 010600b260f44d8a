/*
 * Copies a string map into Properties and hands it to a BoneCPDataSource, so callers get a ready
 * pool through getDataSource; bad settings surface at construction.
 */
package com.jalvovo.persitence.ibatis.pool;

import com.jolbox.bonecp.BoneCPDataSource;

import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Builds a BoneCP pool from the dataSource properties of the SqlMap configuration, under the names
 * BoneCP reads: driverClass, jdbcUrl, username, password and any other pool setting.
 */
public class BonecpConfiguration {

	private BoneCPDataSource dataSource = new BoneCPDataSource();

	public BonecpConfiguration(Map<String, String> map) {
		Properties properties = new Properties();
		properties.putAll(map);
		try {
			dataSource.setProperties(properties);
		} catch (Exception e) {
			// Wraps any failure unchecked, so the constructor declares no exceptions.
			throw new RuntimeException("Invalid BoneCP properties", e);
		}
	}

	public DataSource getDataSource() {
		return this.dataSource;
	}

}
