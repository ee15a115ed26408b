/*
 * Stand-in for the outside connection pool library: it is not available here. A pool of at most
 * maxSize connections, handed on to HikariCP.
 */
package com.zoho.cp;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

public class ConnectionPool {

	final HikariDataSource dataSource;

	public ConnectionPool(int maxSize, ConnectionCreator creator, int blockingTimeoutSeconds, int idleTimeoutSeconds) {
		this(maxSize, creator, blockingTimeoutSeconds, idleTimeoutSeconds, Boolean.FALSE, null);
	}

	/**
	 * Trace settings are accepted and not used.
	 */
	public ConnectionPool(int maxSize, ConnectionCreator creator, int blockingTimeoutSeconds, int idleTimeoutSeconds, Boolean trace, String traceInfo) {
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl(creator.url);
		config.setUsername(creator.username);
		config.setPassword(creator.password);
		config.setMaximumPoolSize(maxSize);
		config.setMinimumIdle(0);
		config.setConnectionTimeout(blockingTimeoutSeconds * 1000L);
		config.setIdleTimeout(idleTimeoutSeconds * 1000L);
		config.setMaxLifetime(0);
		this.dataSource = new HikariDataSource(config);
	}
}
