/*
 * Turns the include entries of a table section into a case-insensitive map from table name to the
 * columns to compare. An entry listing no columns takes the column names both databases report for
 * that table, and a null include list gives an empty map.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.database.model.DataBase;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.model.input.Column;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ColumnsIncludeUtil {

	/**
	 * Each included table with the columns listed for it; an entry listing none gets the table's
	 * columns from either database. Names ignore case.
	 */
	public static Map<String, Set<String>> getColumnsToCompareForTables(List<Column> include, DataBase sourceDatabase, DataBase destinationDatabase) {
		Map<String, Set<String>> columnsOfTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (include != null) {
			for (Column entry : include) {
				Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				if (entry.getColumns() != null && !entry.getColumns().isEmpty()) {
					columns.addAll(entry.getColumns());
				} else {
					// The two sides are united, so a column on one side only is still listed; a
					// table absent from both databases leaves an empty set.
					addColumns(columns, sourceDatabase.table(entry.getName()));
					addColumns(columns, destinationDatabase.table(entry.getName()));
				}
				// A later entry for the same name, in any case, replaces the earlier one instead
				// of merging with it.
				columnsOfTables.put(entry.getName(), columns);
			}
		}
		return columnsOfTables;
	}

	private static void addColumns(Set<String> columns, Optional<Table> table) {
		table.ifPresent(present -> present.columns().forEach(column -> columns.add(column.name())));
	}
}
