/*
 * Binds the schema section of the settings through Gson, and the annotations map the hyphenated
 * names rule-group and maxlength-comparable. That binding skips the transient datatype comparison
 * and alias map, which are filled afterwards through their setters, so getDatatypeComparison
 * returns null until setDatatypeComparison has run.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;
import com.zoho.dbanalyzer.model.schema.DatatypeComparison;
import com.zoho.dbanalyzer.model.schema.MaxLengthComparable;

import java.util.List;
import java.util.Map;

public class Schema {
	private Table table;
	@SerializedName("rule-group")
	private List<RuleGroup> ruleGroup;
	@SerializedName("maxlength-comparable")
	private MaxLengthComparable maxlengthComparable;
	/**
	 * Set from compare_dt.conf and db_aliases.conf after the settings file is read.
	 */
	private transient DatatypeComparison datatypeComparison;
	private transient Map<String, Object> datatypeAliase;

	public Table getTable() {
		return table;
	}

	public List<RuleGroup> getRuleGroup() {
		return ruleGroup;
	}

	public MaxLengthComparable getMaxlengthComparable() {
		return maxlengthComparable;
	}

	public DatatypeComparison getDatatypeComparison() {
		return datatypeComparison;
	}

	public void setDatatypeComparison(DatatypeComparison datatypeComparison) {
		this.datatypeComparison = datatypeComparison;
	}

	public void setDatatypeAliase(Map<String, Object> datatypeAliase) {
		this.datatypeAliase = datatypeAliase;
	}
}
