/*
 * Supported database kinds, each tied to the prefix of its JDBC URLs, with lookup by name ignoring
 * case.
 */
package com.zoho.dbanalyzer.model;

import java.util.Arrays;

public enum DBType {
	MYSQL("jdbc:mysql:"),
	POSTGRES("jdbc:postgresql:"),
	MSSQL("jdbc:sqlserver:");

	/**
	 * Every JDBC url of this database type starts with it.
	 */
	private final String urlPrefix;

	DBType(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	/**
	 * Matches the name ignoring case; an unknown name fails with the accepted names.
	 */
	public static DBType getDBType(String name) {
		// getDBType("postgres") gives POSTGRES, while "postgresql" fails, because the constant
		// name is matched, not the URL prefix.
		return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown database type '" + name + "', accepted: " + Arrays.toString(values())));
	}
}
