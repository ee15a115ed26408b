/*
 * Root object that Gson fills from the settings file. Each nested section maps to its own class,
 * and hyphenated keys are bound through SerializedName.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

/**
 * The settings file db_analyzer.conf.
 */
public class Input {
	/**
	 * Boxed and object fields stay null when their key is absent from the file.
	 */
	@SerializedName("diff-file-path")
	private String diffFilePath;
	/**
	 * When true, the common section's table input serves both the schema and the data comparison.
	 */
	@SerializedName("common-table-input")
	private Boolean commonTableInput;
	private Common common;
	private Schema schema;
	private Data data;

	public String getDiffFilePath() {
		return diffFilePath;
	}

	public Boolean getCommonTableInput() {
		return commonTableInput;
	}

	public Common getCommon() {
		return common;
	}

	public Schema getSchema() {
		return schema;
	}

	public Data getData() {
		return data;
	}
}
