/*
 * Holds input settings that Gson fills from JSON, where each @SerializedName maps a hyphenated key
 * onto a field and the other fields take their own names as keys. The class only stores values: it
 * does no validation or defaulting.
 */
package com.zoho.dbanalyzer.model.input;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Data {
	@SerializedName("rule-group")
	private List<RuleGroup> ruleGroup = null;
	@SerializedName("in-memory-row-size")
	private Integer inMemoryRowSize;
	private Rules rules;
	private Table table;
	private Datatypes datatypes;
	@SerializedName("pii-handler")
	private String piiHandler;
	@SerializedName("mask-pii")
	private Boolean maskPII;
	@SerializedName("float-precision")
	private Integer floatPrecision;
	@SerializedName("timestamp-diff-in-seconds")
	private Integer timestampDiffInSeconds;

	/**
	 * Unannotated, so Gson would match the key "additionalProperties"; setAdditionalProperty also
	 * writes here.
	 */
	private Map<String, Object> additionalProperties = new HashMap<>();
	
	@SerializedName("diff-file-name")
	private String diffFileName;

	public String getDiffFileName() {
		return diffFileName;
	}

	public void setDiffFileName(String diffFileName) {
		this.diffFileName = diffFileName;
	}

	public Datatypes getDatatypes() {
		return datatypes;
	}

	public String getPIIHandler() {
		return piiHandler;
	}

	public void setPIIHandler(String piiHandler) {
		this.piiHandler = piiHandler;
	}

	/**
	 * May return null, and unboxing it directly in a condition then throws NullPointerException.
	 */
	public Boolean maskPII() {
		return maskPII;
	}

	public void setMaskPII(Boolean maskPII) {
		this.maskPII = maskPII;
	}

	public void setDatatypes(Datatypes datatypes) {
		this.datatypes = datatypes;
	}

	public Integer getInMemoryRowSize() {
		return inMemoryRowSize;
	}

	public void setInMemoryRowSize(Integer inMemoryRowSize) {
		this.inMemoryRowSize = inMemoryRowSize;
	}

	public List<RuleGroup> getRuleGroup() {
		return ruleGroup;
	}

	public void setRuleGroup(List<RuleGroup> ruleGroup) {
		this.ruleGroup = ruleGroup;
	}

	public Rules getRules() {
		return rules;
	}

	public void setRules(Rules rules) {
		this.rules = rules;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public Integer getFloatPrecision() {
		return floatPrecision;
	}

	public void setFloatPrecision(Integer floatPrecision) {
		this.floatPrecision = floatPrecision;
	}

	public Integer getTimestampDiffInSeconds() {
		return timestampDiffInSeconds;
	}

	public void setTimestampDiffInSeconds(Integer timestampDiffInSeconds) {
		this.timestampDiffInSeconds = timestampDiffInSeconds;
	}

	/**
	 * Returns the live map, so changes made through it change this object.
	 */
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	/**
	 * A repeated name replaces the earlier value.
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
