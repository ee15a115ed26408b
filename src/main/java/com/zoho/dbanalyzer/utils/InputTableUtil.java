/*
 * Decides which tables a schema or data comparison takes. It first picks the table section in
 * force: common when common-table-input is set, otherwise the comparison's own.
 * getTableNamesToInclude then starts from the given names or the connection's table list, in a set
 * that ignores case, and strips names listed in exclude or fully matched by an exclude pattern.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.input.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InputTableUtil {

	public static List<String> getExcludeTables(Input input, boolean forSchema) {
		Table table = getTableInput(input, forSchema);
		// A missing section gives null lists, which getTableNamesToInclude treats as excluding
		// nothing.
		return table != null ? table.getExclude() : null;
	}

	public static List<String> getExcludeTablePatterns(Input input, boolean forSchema) {
		Table table = getTableInput(input, forSchema);
		return table != null ? table.getExcludePattern() : null;
	}

	/**
	 * The common section's table input under common-table-input, else the schema's or the data's.
	 */
	private static Table getTableInput(Input input, boolean forSchema) {
		// With common-table-input on, the schema and data sections' table settings are ignored
		// entirely, even where set.
		if (input.getCommonTableInput()) {
			return input.getCommon().getTable();
		}
		return forSchema ? input.getSchema().getTable() : input.getData().getTable();
	}

	/**
	 * The metadata tables when not null, else every table of the connection's current catalog and
	 * schema, less the excluded names (ignoring case) and the names that an exclude pattern matches.
	 */
	public static Set<String> getTableNamesToInclude(Set<String> metadataTables, List<String> excludeTables, List<String> excludeTablePatterns, Connection connection) throws SQLException {
		Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if (metadataTables != null) {
			tables.addAll(metadataTables);
		} else {
			// Only objects of type TABLE in the current catalog and schema are listed, so views
			// are left out; the result set is closed whether the loop ends or fails.
			try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] {"TABLE"})) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		if (excludeTables != null) {
			// For example, an exclude entry ONLY_SRC drops only_src.
			tables.removeIf(table -> excludeTables.stream().anyMatch(table::equalsIgnoreCase));
		}
		// A pattern must match the whole name, so only_d.* drops only_dest but not old_only_dest;
		// a null pattern list removes nothing.
		tables.removeIf(table -> RuleGroupUtil.matchesAny(excludeTablePatterns, table));
		return tables;
	}
}
