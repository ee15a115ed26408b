/*
 * Reads a table's primary key column names from a loaded schema model, giving an empty list when
 * the table or its key is absent.
 */
package com.zoho.dbanalyzer.data.utils;

import com.zoho.database.model.DataBase;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;

import java.util.ArrayList;
import java.util.List;

public class DatabaseUtil {

	/**
	 * The table's key column names in key order, empty when it has no primary key.
	 */
	public static List<String> getPrimaryKeys(String tableName, DataBase database) {
		return database.table(tableName).flatMap(Table::primaryKey).map(PrimaryKey::pkColumnNames).orElseGet(ArrayList::new);
	}
}
