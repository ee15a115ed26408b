/*
 * Builds a pooled, transaction-aware DataSource from a Properties map. getDataSource fills in a
 * default exception sorter when none is named and initializes a ConnectionCreator with the
 * properties. createConnectionPool then reads the pool size and timeouts, and the resulting
 * ConnectionPool is wrapped in a TxDataSource. When the sorter key is absent, the caller's
 * Properties object is changed in place.
 */
package com.zoho.dbanalyzer.ds;

import com.zoho.cp.ConnectionCreator;
import com.zoho.cp.ConnectionPool;
import com.zoho.cp.TxDataSource;

import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class DataSourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(DataSourceHandler.class.getName());
	
	public static DataSource createDataSource(Properties dbProps) throws Exception {
		return getDataSource(dbProps);
	}
	
	private static DataSource getDataSource(Properties props) throws Exception {
		ConnectionCreator creator = new ConnectionCreator();
		String exceptionSorterClass = props.getProperty("exceptionsorterclassname");
		if (exceptionSorterClass == null) {
			// This is set before creator.initialize so that the creator sees the default sorter
			// class.
			props.setProperty("exceptionsorterclassname", "com.zoho.dbanalyzer.exception.DefaultExceptionSorter");
			LOGGER.info("Exception Sorter class is not specified, configuring DefaultExceptionSorter");
		}
		creator.initialize(props);
		ConnectionPool connPool = createConnectionPool(props, creator);
		return new TxDataSource(connPool);
	}
	
	private static ConnectionPool createConnectionPool(Properties props, ConnectionCreator creator) throws Exception {
		// maxsize has no default, so a missing key makes parseInt throw NumberFormatException;
		// zero or a negative value falls back to 5.
		int maxSize = Integer.parseInt(props.getProperty("maxsize"));
		if (maxSize < 1) {
			maxSize = 5;
		}
		
		int blockingTimeout = Integer.parseInt(props.getProperty("blockingtimeout", "30").trim());
		
		int idleTimeout = Integer.parseInt(props.getProperty("idletimeout", "1800").trim());
		
		// If the pool class at run time lacks the six-argument constructor, the NoSuchMethodError
		// is caught and the four-argument one is used, which drops the trace settings.
		try {
			return new ConnectionPool(maxSize, creator, blockingTimeout, idleTimeout,
					Boolean.parseBoolean(props.getProperty("trace.connections", "false")),
					props.getProperty("traceinfometadata"));

		} catch (NoSuchMethodError error) {
			return new ConnectionPool(maxSize, creator, blockingTimeout, idleTimeout);
		}
	}
}
