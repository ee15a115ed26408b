/*
 * Built per table by RuleGroupUtil, whose lookups match the name ignoring case.
 */
package com.zoho.dbanalyzer.model.input;

/**
 * One rule that applies to a table.
 */
public class TableRule {
	private final String name;

	public TableRule(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
