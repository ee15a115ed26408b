/*
 * Bound from maxlength-comparable, it picks one list by database type and tests the type name
 * against it, ignoring case; a null name or list gives false.
 */
package com.zoho.dbanalyzer.model.schema;

import com.zoho.dbanalyzer.model.DBType;

import java.util.List;

/**
 * The schema setting maxlength-comparable: per database type, the type names whose maximum
 * length is compared.
 */
public class MaxLengthComparable {
	private List<String> mysql;
	private List<String> postgres;
	private List<String> mssql;

	public boolean isMaxLengthComparable(DBType dbType, String type) {
		// Any type other than MYSQL and POSTGRES, null included, falls to the mssql list.
		List<String> types = dbType == DBType.MYSQL ? mysql : dbType == DBType.POSTGRES ? postgres : mssql;
		return type != null && types != null && types.stream().anyMatch(type::equalsIgnoreCase);
	}
}
