/*
 * Static helpers that compare one schema element of a table and return SchemaDiff entries in a
 * fixed order. Primary keys, foreign keys, indexes and unique keys share compareKey. It turns
 * absence on one side into a missing or extra diff and otherwise compares the column lists. The
 * column comparison checks type, size, decimal precision, normalized default, nullability and
 * position, each adding its own diff. Foreign-key delete rules can be read live through a
 * connection the caller supplies.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares one key, index or column of a table between source and destination. Each compare
 * returns the differences found, empty when both sides are equal. MISSING_X stands for present in
 * the source only, EXTRA_X for present in the destination only.
 */
public class DatabaseComparatorUtil {

	/**
	 * Looks up one constraint by name; SQL Server returns values such as SET_NULL, which
	 * readDeleteRule turns into SET NULL.
	 */
	private static final String MSSQL_DELETE_RULE = "SELECT delete_referential_action_desc FROM sys.foreign_keys WHERE name = ?";

	/**
	 * A null key stands for an absent primary key; its name and columns are extracted so
	 * compareKey can treat every key kind alike.
	 */
	public static List<SchemaDiff> comparePKColumns(PrimaryKey srcPk, PrimaryKey destPk, DBType srcDBType, DBType dstDBType) {
		List<SchemaDiff> diffs = compareKey(srcPk != null ? srcPk.name() : null, srcPk != null ? srcPk.pkColumnNames() : null, destPk != null ? destPk.name() : null,
				destPk != null ? destPk.pkColumnNames() : null, SchemaDiffType.MISSING_PRIMARYKEY, SchemaDiffType.EXTRA_PRIMARYKEY, SchemaDiffType.PRIMARY_KEY_COLUMNS);
		// Each database type names primary keys its own way, so names are compared only between
		// databases of one type.
		if (srcPk != null && destPk != null && srcDBType == dstDBType && !srcPk.name().equalsIgnoreCase(destPk.name())) {
			// Inserted at index 0, so a name difference is listed before any column difference.
			diffs.add(0, new SchemaDiff(srcPk.name(), SchemaDiffType.PRIMARY_KEY_NAME, srcPk.name(), destPk.name()));
		}
		return diffs;
	}

	/**
	 * @param isMaxLengthComparable                  whether the types of both sides have a comparable maximum length
	 * @param isSrcDataTypeHaveRelevantDestDataType  whether the destination type is an equivalent of the source type
	 * @param sourceColumnVsMaxSize                  maximum lengths that replace the source column sizes, or null
	 * @param destColumnVsMaxSize                    maximum lengths that replace the destination column sizes, or null
	 */
	public static List<SchemaDiff> compareColumns(Column srcColumn, Column destColumn, DBType srcDBType, DBType dstDBType, boolean srcColumnIsPK, boolean dstColumnIsPK,
			boolean isMaxLengthComparable, boolean isSrcDataTypeHaveRelevantDestDataType, Map<String, Integer> sourceColumnVsMaxSize, Map<String, Integer> destColumnVsMaxSize) {
		List<SchemaDiff> diffs = new ArrayList<>();
		// A column on one side only yields a single diff, and nothing else is compared.
		if (srcColumn == null || destColumn == null) {
			diffs.add(srcColumn == null ? new SchemaDiff(destColumn.name(), SchemaDiffType.EXTRA_COLUMN, "", destColumn.name())
					: new SchemaDiff(srcColumn.name(), SchemaDiffType.MISSING_COLUMN, srcColumn.name(), ""));
			return diffs;
		}
		String name = srcColumn.name();
		// Type names are compared ignoring case, and the caller's equivalence flag suppresses this
		// diff even when the names differ.
		if (!srcColumn.type().equalsIgnoreCase(destColumn.type()) && !isSrcDataTypeHaveRelevantDestDataType) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.COLUMN_DATA_TYPE, srcColumn.type(), destColumn.type()));
		}
		// A per-name override takes precedence over the model size: with {"title": 255}, title
		// compares as 255 whatever its model size.
		int srcSize = maxSize(srcColumn, sourceColumnVsMaxSize);
		int destSize = maxSize(destColumn, destColumnVsMaxSize);
		if (isMaxLengthComparable && srcSize != destSize) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.COLUMN_MAX_SIZE, srcSize, destSize));
		}
		// For DECIMAL or NUMERIC, size is the precision and decimalDigits the scale, reported as
		// text such as "10,2" against "12,2".
		if (isDecimal(srcColumn) && isDecimal(destColumn) && (srcColumn.size() != destColumn.size() || srcColumn.decimalDigits() != destColumn.decimalDigits())) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.COLUMN_PRECISION, srcColumn.size() + "," + srcColumn.decimalDigits(), destColumn.size() + "," + destColumn.decimalDigits()));
		}
		// Normalized defaults decide whether they differ, but the raw defaults are reported, so
		// the diff shows what each database stores.
		if (!Objects.equals(defaultValue(srcColumn), defaultValue(destColumn))) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.COLUMN_DEFAULT_VALUE, srcColumn.defaultValue(), destColumn.defaultValue()));
		}
		// A key column is never nullable, whatever its definition says.
		if (!srcColumnIsPK && !dstColumnIsPK && srcColumn.nullable() != destColumn.nullable()) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.COLUMN_NULLABLE, srcColumn.nullable(), destColumn.nullable()));
		}
		// Ordinal positions: a column inserted early on one side shifts every later column, so
		// each of them gets a position diff.
		if (srcColumn.position() != destColumn.position()) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.COLUMN_POSITION, srcColumn.position(), destColumn.position()));
		}
		return diffs;
	}

	/**
	 * A connection is handed in for a side whose delete rule the model could not read; the rule is
	 * then read from sys.foreign_keys.
	 */
	public static List<SchemaDiff> compareForeignKey(ForeignKey srcFK, ForeignKey destFK, DBType srcDBType, DBType dstDBType, Connection srcConn, Connection dstConn, boolean isMickey) throws SQLException {
		// Local columns are checked through compareKey; the remaining checks need both keys
		// present.
		List<SchemaDiff> diffs = compareKey(srcFK != null ? srcFK.name() : null, srcFK != null ? srcFK.columns() : null, destFK != null ? destFK.name() : null,
				destFK != null ? destFK.columns() : null, SchemaDiffType.MISSING_FOREIGNKEY, SchemaDiffType.EXTRA_FOREIGNKEY, SchemaDiffType.FK_LOCAL_COLUMNS_DIFFER);
		if (srcFK == null || destFK == null) {
			return diffs;
		}
		String name = srcFK.name();
		if (!srcFK.parentTable().equalsIgnoreCase(destFK.parentTable())) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.FK_PARENT_TABLE, srcFK.parentTable(), destFK.parentTable()));
		}
		// Referenced columns are joined in order and compared ignoring case.
		if (!String.join(",", srcFK.referenceColumns()).equalsIgnoreCase(String.join(",", destFK.referenceColumns()))) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.FK_REFERENCE_COLUMNS_DIFFER, String.join(",", srcFK.referenceColumns()), String.join(",", destFK.referenceColumns())));
		}
		// Each side is decided separately: a non-null connection reads the rule live, otherwise
		// the model's constraint value is used. A name not found gives an empty rule.
		String srcRule = srcConn != null ? readDeleteRule(srcConn, srcFK.name()) : srcFK.constraint();
		String destRule = dstConn != null ? readDeleteRule(dstConn, destFK.name()) : destFK.constraint();
		if (!srcRule.equalsIgnoreCase(destRule)) {
			diffs.add(new SchemaDiff(name, SchemaDiffType.FK_DELETE_RULE, srcRule, destRule));
		}
		return diffs;
	}

	public static List<SchemaDiff> compareIndex(Index srcIndex, Index destIndex) {
		return compareKey(srcIndex != null ? srcIndex.name() : null, srcIndex != null ? srcIndex.columns() : null, destIndex != null ? destIndex.name() : null,
				destIndex != null ? destIndex.columns() : null, SchemaDiffType.MISSING_INDEXKEY, SchemaDiffType.EXTRA_INDEXKEY, SchemaDiffType.INDEX_COLUMNS);
	}

	public static List<SchemaDiff> compareUK(UniqueKey srcUk, UniqueKey destUk) {
		return compareKey(srcUk != null ? srcUk.name() : null, srcUk != null ? srcUk.columns() : null, destUk != null ? destUk.name() : null,
				destUk != null ? destUk.columns() : null, SchemaDiffType.MISSING_UNIQUEKEY, SchemaDiffType.EXTRA_UNIQUEKEY, SchemaDiffType.UK_COLUMNS);
	}

	/**
	 * A key present on one side only, or its columns, in order and ignoring case, when they differ.
	 * A null name stands for a key that is absent on that side.
	 */
	private static List<SchemaDiff> compareKey(String srcName, List<String> srcColumns, String destName, List<String> destColumns, SchemaDiffType missing, SchemaDiffType extra,
			SchemaDiffType columnsDiffer) {
		List<SchemaDiff> diffs = new ArrayList<>();
		// Absent on both sides: nothing to report.
		if (srcName == null && destName == null) {
			return diffs;
		}
		if (srcName == null || destName == null) {
			// A null source name means the key exists only in the destination, giving EXTRA with
			// an empty source value; the reverse gives MISSING.
			diffs.add(srcName == null ? new SchemaDiff(destName, extra, "", destName) : new SchemaDiff(srcName, missing, srcName, ""));
		} else if (!String.join(",", srcColumns).equalsIgnoreCase(String.join(",", destColumns))) {
			diffs.add(new SchemaDiff(srcName, columnsDiffer, String.join(",", srcColumns), String.join(",", destColumns)));
		}
		return diffs;
	}

	private static int maxSize(Column column, Map<String, Integer> columnVsMaxSize) {
		// An override applies only when the map holds the exact column name as a key.
		return columnVsMaxSize != null && columnVsMaxSize.containsKey(column.name()) ? columnVsMaxSize.get(column.name()) : column.size();
	}

	private static boolean isDecimal(Column column) {
		// Both codes count as one family, so a DECIMAL column against a NUMERIC one still gets the
		// precision check.
		return column.sqlType() == Types.DECIMAL || column.sqlType() == Types.NUMERIC;
	}

	/**
	 * The default without the parentheses, quotes and type cast that some databases print around it,
	 * so that 'a', ('a') and 'a'::character varying compare equal.
	 */
	private static String defaultValue(Column column) {
		String value = column.defaultValue();
		// No default, NULL, and a typed NULL such as NULL::character varying all become null, so
		// they match one another.
		if (value == null || value.equalsIgnoreCase("NULL") || value.toUpperCase().startsWith("NULL::")) {
			return null;
		}
		// Strips a trailing cast of word characters and spaces, then outer parentheses, then one
		// pair of quotes: ('a')::text gives a, and ((0)) gives 0.
		return value.replaceAll("::[\\w ]+$", "").replaceAll("^\\(+|\\)+$", "").replaceAll("^'(.*)'$", "$1");
	}

	private static String readDeleteRule(Connection connection, String foreignKeyName) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(MSSQL_DELETE_RULE)) {
			statement.setString(1, foreignKeyName);
			try (ResultSet rs = statement.executeQuery()) {
				// Only the first row is read, and underscores become spaces, so NO_ACTION reads as
				// NO ACTION.
				return rs.next() ? rs.getString(1).replace('_', ' ') : "";
			}
		}
	}
}
