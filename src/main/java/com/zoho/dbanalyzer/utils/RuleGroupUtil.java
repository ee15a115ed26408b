/*
 * Works out which named rules apply to each table and answers whether a rule is among them.
 * Patterns are regular expressions that must match a whole table name, ignoring case, and rule
 * names are also compared ignoring case. The per-table lists built here are what
 * checkIfRuleToApply is asked about.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.RuleGroup;
import com.zoho.dbanalyzer.model.input.TableRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class RuleGroupUtil {

	/**
	 * Each table with the rules of every group that includes it (a group without include patterns
	 * includes every table) and does not exclude it. Table names ignore case.
	 */
	public static Map<String, List<TableRule>> getRuleInclusionExclusionForTable(List<RuleGroup> ruleGroups, Set<String> tableNames) {
		Map<String, List<TableRule>> rulesOfTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// A null name set gives an empty map; a lookup on it yields null, which checkIfRuleToApply
		// treats as no rules.
		if (tableNames == null) {
			return rulesOfTables;
		}
		for (String tableName : tableNames) {
			List<TableRule> rules = new ArrayList<>();
			if (ruleGroups != null) {
				for (RuleGroup ruleGroup : ruleGroups) {
					// Null and empty include lists both take every table, and an exclude match
					// overrides the include within the same group.
					boolean included = ruleGroup.getInclude() == null || ruleGroup.getInclude().isEmpty() || matchesAny(ruleGroup.getInclude(), tableName);
					// Rules from several matching groups are appended in group order, duplicates
					// kept. With one group giving [primarykey, foreignkey, uniquekey, index] and
					// excluding customers, and another giving [uniquekey] and including customers,
					// customers gets [uniquekey] and orders gets all four.
					if (included && !matchesAny(ruleGroup.getExclude(), tableName) && ruleGroup.getRules() != null) {
						ruleGroup.getRules().forEach(rule -> rules.add(new TableRule(rule)));
					}
				}
			}
			// Every listed table gets an entry, possibly an empty list.
			rulesOfTables.put(tableName, rules);
		}
		return rulesOfTables;
	}

	/**
	 * Whether the list holds the rule of that name; a null list holds none.
	 */
	public static boolean checkIfRuleToApply(List<TableRule> rules, String ruleName) {
		// A null rule name matches nothing, as equalsIgnoreCase(null) is false.
		return rules != null && rules.stream().anyMatch(rule -> rule.getName().equalsIgnoreCase(ruleName));
	}

	/**
	 * Whether one of the patterns matches the whole table name, ignoring case; a null list matches
	 * nothing.
	 */
	static boolean matchesAny(List<String> patterns, String tableName) {
		// Each pattern is compiled again on every call, and matches needs the whole name, so
		// orders is matched by orders and ord.* but not by ord.
		return patterns != null && patterns.stream().anyMatch(pattern -> Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(tableName).matches());
	}
}
