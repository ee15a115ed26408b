/*
 * Unit tests of DatabaseComparatorUtil's primary key and column comparisons, built from in-memory
 * PrimaryKey and Column values with no database. Each test reduces the result to its list of
 * SchemaDiffType values. It then checks which kinds are reported, and in what order, for a source
 * and destination definition under the given database types.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.database.model.Column;
import com.zoho.database.model.PrimaryKey;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class DatabaseComparatorUtilTest {

	/**
	 * Reducing each diff to its kind lets the assertions check the count and order of the diffs
	 * without their values.
	 */
	private static List<SchemaDiffType> types(List<SchemaDiff> diffs) {
		return diffs.stream().map(SchemaDiff::getDiffType).collect(Collectors.toList());
	}

	@Test
	public void primaryKeyNamesCountOnlyBetweenOneDatabaseType() {
		PrimaryKey mysql = new PrimaryKey("PRIMARY", List.of("id"));
		PrimaryKey postgres = new PrimaryKey("orders_pkey", List.of("ID"));
		// The two keys differ only in name and in the case of their column. Between MySQL and
		// PostgreSQL neither difference is reported.
		assertTrue(DatabaseComparatorUtil.comparePKColumns(mysql, postgres, DBType.MYSQL, DBType.POSTGRES).isEmpty());
		// Declaring both sides POSTGRES makes the names count, and only PRIMARY_KEY_NAME comes
		// back, so the id versus ID case is still not reported.
		assertEquals(List.of(SchemaDiffType.PRIMARY_KEY_NAME), types(DatabaseComparatorUtil.comparePKColumns(mysql, postgres, DBType.POSTGRES, DBType.POSTGRES)));
		// A null destination key gives MISSING_PRIMARYKEY instead of a column comparison.
		assertEquals(List.of(SchemaDiffType.MISSING_PRIMARYKEY), types(DatabaseComparatorUtil.comparePKColumns(mysql, null, DBType.MYSQL, DBType.POSTGRES)));
	}

	@Test
	public void columnRules() {
		Column src = new Column("id", "INT", Types.INTEGER, 10, 0, "'0'", false, 1);
		Column dest = new Column("ID", "int4", Types.INTEGER, 10, 0, "0", true, 1);
		// equivalent types, a quoted default and a key column's nullability are not reported
		assertTrue(DatabaseComparatorUtil.compareColumns(src, dest, DBType.MYSQL, DBType.POSTGRES, true, true, false, true, null, null).isEmpty());
		// Clearing the first, second and fourth flags on the same pair brings back the data type
		// and nullability diffs. The quoted default is reported in neither call.
		assertEquals(List.of(SchemaDiffType.COLUMN_DATA_TYPE, SchemaDiffType.COLUMN_NULLABLE),
				types(DatabaseComparatorUtil.compareColumns(src, dest, DBType.MYSQL, DBType.POSTGRES, false, false, false, false, null, null)));

		Column name = new Column("name", "VARCHAR", Types.VARCHAR, 50, 0, null, true, 2);
		Column wider = new Column("name", "varchar", Types.VARCHAR, 100, 0, null, true, 3);
		// Size 50 against 100 and position 2 against 3 give both kinds, in this order.
		assertEquals(List.of(SchemaDiffType.COLUMN_MAX_SIZE, SchemaDiffType.COLUMN_POSITION),
				types(DatabaseComparatorUtil.compareColumns(name, wider, DBType.MYSQL, DBType.POSTGRES, false, false, true, false, null, null)));
		// The last argument maps a column name to a number. Giving name 50, the source size,
		// removes the COLUMN_MAX_SIZE diff while the position diff stays.
		assertEquals(List.of(SchemaDiffType.COLUMN_POSITION),
				types(DatabaseComparatorUtil.compareColumns(name, wider, DBType.MYSQL, DBType.POSTGRES, false, false, true, false, null, Map.of("name", 50))));
	}
}
