/*
 * One data difference: the table, the key text of the row, the kind, the column and the value on
 * each side; only the two values can be changed after construction.
 */
package com.zoho.dbanalyzer.model.diff;

import com.zoho.dbanalyzer.model.DataDiffType;

public class DataDiff extends Diff {
	private final DataDiffType diffType;
	/**
	 * Kept as given; DBAnalyzer passes an empty one for table- and column-level diffs.
	 */
	private final StringBuilder primaryKey;
	private final String column;
	/**
	 * Null for table- and column-level diffs; for PRIMARY_KEYS_DIFFERENT it holds the source's
	 * comma-joined key names.
	 */
	private Object sourceValue;
	private Object destValue;

	public DataDiff(String table, StringBuilder primaryKey, DataDiffType diffType, String column, Object sourceValue, Object destValue) {
		setTable(table);
		this.primaryKey = primaryKey;
		this.diffType = diffType;
		this.column = column;
		this.sourceValue = sourceValue;
		this.destValue = destValue;
	}

	public DataDiffType getDiffType() {
		return diffType;
	}

	public StringBuilder getPrimaryKey() {
		return primaryKey;
	}

	public String getColumn() {
		return column;
	}

	public Object getSourceValue() {
		return sourceValue;
	}

	public void setSourceValue(Object sourceValue) {
		this.sourceValue = sourceValue;
	}

	public Object getDestValue() {
		return destValue;
	}

	public void setDestValue(Object destValue) {
		this.destValue = destValue;
	}
}
