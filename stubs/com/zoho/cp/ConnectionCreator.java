/*
 * Stand-in for the outside connection pool library: it is not available here. It keeps the
 * connection settings that DataSourceHandler hands it; ConnectionPool opens the connections.
 */
package com.zoho.cp;

import java.util.Properties;

public class ConnectionCreator {

	String url;
	String username;
	String password;

	public void initialize(Properties props) {
		this.url = props.getProperty("url");
		this.username = props.getProperty("username");
		this.password = props.getProperty("password");
	}
}
