/*
 * Binds a table section of the settings, as found under common, schema and data; InputTableUtil
 * reads its exclude names and patterns, and InputValidatorUtil checks that each pattern compiles.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Which tables a comparison takes: the include entries limit tables to their columns, exclude
 * drops tables by name and exclude-pattern by regular expression.
 */
public class Table {
	private List<Column> include;
	private List<String> exclude;
	@SerializedName("exclude-pattern")
	private List<String> excludePattern;

	public List<Column> getInclude() {
		return include;
	}

	public List<String> getExclude() {
		return exclude;
	}

	public List<String> getExcludePattern() {
		return excludePattern;
	}
}
