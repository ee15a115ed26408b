/*
 * Binds one entry of a rule-group list in the settings; RuleGroupUtil turns entries into per-table
 * rules, and InputValidatorUtil compiles their patterns beforehand.
 */
package com.zoho.dbanalyzer.model.input;

import java.util.List;

/**
 * Rules, by name, for the tables that the include patterns match (every table when there are
 * none) and the exclude patterns do not.
 */
public class RuleGroup {
	private List<String> rules;
	private List<String> include;
	private List<String> exclude;

	public List<String> getRules() {
		return rules;
	}

	public List<String> getInclude() {
		return include;
	}

	public List<String> getExclude() {
		return exclude;
	}
}
