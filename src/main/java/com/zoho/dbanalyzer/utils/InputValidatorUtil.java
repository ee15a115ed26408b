/*
 * Checks the parsed input before a run. Required sections are tested before anything is read from
 * them, so the chained getters further down cannot meet a null section. Every exclude-pattern
 * entry and every rule-group include and exclude entry is then compiled, so a bad regular
 * expression is reported with the setting that holds it. The first problem found throws
 * IllegalArgumentException and ends the check.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.input.RuleGroup;
import com.zoho.dbanalyzer.model.input.Table;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class InputValidatorUtil {

	/**
	 * Fails, naming the setting, when a section that the run reads is missing or a table or
	 * rule-group pattern is not a valid regular expression.
	 */
	public static void inputValidate(Input input) {
		require(input.getCommon(), "common");
		require(input.getCommon().getWorkerPoolSize(), "common.worker-pool-size");
		require(input.getSchema(), "schema");
		require(input.getSchema().getMaxlengthComparable(), "schema.maxlength-comparable");
		require(input.getData(), "data");
		// Table sections are optional: a missing one is skipped, and only the patterns of a
		// present one are checked.
		validateTablePatterns(input.getCommon().getTable(), "common.table");
		validateTablePatterns(input.getSchema().getTable(), "schema.table");
		validateTablePatterns(input.getData().getTable(), "data.table");
		validateRuleGroups(input.getSchema().getRuleGroup(), "schema.rule-group");
		validateRuleGroups(input.getData().getRuleGroup(), "data.rule-group");
	}

	/**
	 * Only absence is tested, so a worker-pool-size of zero or less passes here.
	 */
	private static void require(Object value, String setting) {
		if (value == null) {
			throw new IllegalArgumentException("Setting '" + setting + "' is missing");
		}
	}

	private static void validateTablePatterns(Table table, String setting) {
		if (table != null) {
			validatePatterns(table.getExcludePattern(), setting + ".exclude-pattern");
		}
	}

	private static void validateRuleGroups(List<RuleGroup> ruleGroups, String setting) {
		if (ruleGroups != null) {
			for (RuleGroup ruleGroup : ruleGroups) {
				validatePatterns(ruleGroup.getInclude(), setting + ".include");
				validatePatterns(ruleGroup.getExclude(), setting + ".exclude");
			}
		}
	}

	private static void validatePatterns(List<String> patterns, String setting) {
		if (patterns != null) {
			for (String pattern : patterns) {
				try {
					// Compiling is the whole check and its result is dropped; RuleGroupUtil
					// compiles each pattern again, with case ignored, when it matches.
					Pattern.compile(pattern);
				} catch (PatternSyntaxException e) {
					// For example, "only_(" under common.table.exclude-pattern fails with a
					// message naming common.table.exclude-pattern, the pattern and the description
					// of the syntax error.
					throw new IllegalArgumentException("Setting '" + setting + "' holds an invalid pattern '" + pattern + "': " + e.getDescription());
				}
			}
		}
	}
}
