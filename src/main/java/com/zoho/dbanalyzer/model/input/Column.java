/*
 * Settings-file entry, distinct from the schema model's Column of the same simple name.
 */
package com.zoho.dbanalyzer.model.input;

import java.util.List;

/**
 * One include entry: a table and the columns of it to compare, all of them when none are listed.
 */
public class Column {
	private String name;
	private List<String> columns;

	public String getName() {
		return name;
	}

	public List<String> getColumns() {
		return columns;
	}
}
