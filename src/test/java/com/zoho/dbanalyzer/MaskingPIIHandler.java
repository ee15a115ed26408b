/*
 * Test handler that returns *** for every value, so masked output is easy to spot in assertions.
 */
package com.zoho.dbanalyzer;

import com.zoho.dbanalyzer.io.PIIHandler;

/**
 * Masks every value it is handed.
 */
public class MaskingPIIHandler implements PIIHandler {

	@Override
	public Object maskData(String tableName, String columnName, Object value) {
		return "***";
	}
}
