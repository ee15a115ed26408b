/*
 * Shared base of table comparers. A subclass implements compare, asks RuleGroupUtil through
 * compare(rules, name) whether a rule is on, and reads column length limits from CHECK clauses. It
 * hands every result to addDiff, which stamps the table and module on it before the writer stores
 * it. The regular expression is compiled once and shared by all instances.
 */
package com.zoho.dbanalyzer.schema;

import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.utils.RuleGroupUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the generators that compare one table and write what differs.
 */
public abstract class DiffGenerator {

	/**
	 * A CHECK clause that limits a column's length, such as "char_length(name) <= 50" or, as
	 * PostgreSQL prints it for a varchar, "(char_length((name)::text) <= 50)".
	 */
	private static final Pattern MAX_LENGTH_CHECK = Pattern.compile("char_length\\(\\(*\"?(\\w+)\"?\\)*(?:::\\w+)?\\)*\\s*<=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Runs the comparison for the generator's table and writes what differs; SQL failures reach
	 * the caller.
	 */
	public abstract void compare() throws SQLException;

	/**
	 * Writes the diff under that table and module; a null diff adds nothing.
	 */
	public static void addDiff(Diff diff, DiffWriter writer, String table, String module) {
		// Callers can pass a comparison result as it comes; a null result writes nothing and
		// leaves the writer untouched.
		if (diff != null) {
			diff.setTable(table);
			diff.setModule(module);
			writer.writeDiffToFile(diff);
		}
	}

	/**
	 * Whether the rule of that name applies.
	 */
	protected boolean compare(List<TableRule> rules, String ruleName) {
		return RuleGroupUtil.checkIfRuleToApply(rules, ruleName);
	}

	/**
	 * Each column whose length a CHECK clause of the table limits, with that limit. Names ignore
	 * case.
	 */
	protected Map<String, Integer> parseCCGetMaxSize(Table table) {
		// The case-insensitive map lets callers look up a column however its name is cased in the
		// metadata.
		Map<String, Integer> columnVsMaxSize = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String clause : table.checkClauses()) {
			Matcher matcher = MAX_LENGTH_CHECK.matcher(clause);
			while (matcher.find()) {
				// A later match for the same name in any case replaces the limit but keeps the
				// first spelling: clauses "char_length(Name) <= 50" and "char_length(name) <= 40"
				// leave Name mapped to 40. A limit beyond the int range throws
				// NumberFormatException.
				columnVsMaxSize.put(matcher.group(1), Integer.valueOf(matcher.group(2)));
			}
		}
		return columnVsMaxSize;
	}
}
