/*
 * Callback that returns a masked replacement for one column value of a table.
 */
package com.zoho.dbanalyzer.io;

public interface PIIHandler {
	public Object maskData(String tableName, String columnName, Object value) throws Exception;
}
