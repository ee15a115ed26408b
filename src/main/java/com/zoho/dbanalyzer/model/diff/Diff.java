/*
 * Base of schema and data diffs, holding the table name and the module tag, both set only through
 * their setters.
 */
package com.zoho.dbanalyzer.model.diff;

/**
 * A difference found for one table; module is the part of the product that reported it.
 */
public abstract class Diff {
	private String table;
	private String module;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
