/*
 * End-to-end tests of the data comparison. Each test prepares a source and a destination database
 * through TestSupport, writes a settings override into a fresh base directory, runs the analyzer
 * there and reads back the diffs it wrote. summary reduces each JSON diff to a sorted "table type
 * key column" line, so expectations do not depend on the order of writing. A whole expected list
 * therefore pins both what is reported and what is not.
 */
package com.zoho.dbanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class DataCompareTest {

	/**
	 * Columns of the people and others tables; the id values are what appear as keys in the
	 * summaries.
	 */
	private static final String TABLE = "(id INT PRIMARY KEY, name VARCHAR(20), d DATE, qty INT)";

	/**
	 * Each data diff as "table type key column", sorted.
	 */
	private static List<String> summary(List<String> diffs) {
		return diffs.stream().map(diff -> JsonParser.parseString(diff).getAsJsonObject())
				.map(diff -> text(diff, "table") + " " + text(diff, "diffType") + " " + text(diff, "primaryKey") + " " + text(diff, "column")).sorted().collect(Collectors.toList());
	}

	private static String text(JsonObject diff, String field) {
		// An absent field prints as -, while a present but empty one prints nothing, so a
		// table-level diff reads "only_src TABLE_NOT_PRESENT_IN_DESTINATION  -", with its key
		// empty and its column absent.
		return diff.has(field) ? diff.get(field).getAsString() : "-";
	}

	@Test
	public void mariaDbAgainstPostgres() throws Exception {
		// Source side: items has src_col and a row 11 of its own; keyed has a two-column key and
		// one row; only_src exists only here; wide has a DECIMAL(20,1) key.
		TestSupport.reset(TestSupport.MARIADB_URL,
				"CREATE TABLE items (id INT PRIMARY KEY, qty INT, name VARCHAR(20), price DECIMAL(10,4), d DATE, ts DATETIME, note VARCHAR(20), src_col INT)",
				"INSERT INTO items VALUES (1, 5, 'a', 1.0000, '2024-01-01', '2024-01-01 10:00:00', 'x', 0), (2, 6, 'b', 2.5000, '2024-01-02', '2024-01-01 10:00:00', NULL, 0),"
						+ " (9, 1, 'nine', 9.5, '2024-01-09', '2024-01-09 10:00:00', 'n', 0), (10, 1, 'ten', 10, '2024-01-10', '2024-01-10 10:00:00', 't', 0),"
						+ " (11, 1, 'src', 1, NULL, NULL, NULL, 0)",
				"CREATE TABLE keyed (id INT, line INT, PRIMARY KEY (id, line))", "INSERT INTO keyed VALUES (1, 1)", "CREATE TABLE only_src (id INT PRIMARY KEY)",
				"CREATE TABLE wide (id DECIMAL(20,1) PRIMARY KEY, qty INT)", "INSERT INTO wide VALUES (1, 5), (9007199254740993, 1)");
		// Destination side: items has dest_col instead of src_col. Row 1 changes qty to 7 and name
		// to A, row 2 changes price, date and timestamp and gives note a value where the source
		// has NULL, rows 9 and 10 match, and row 12 exists only here. keyed keys on id alone, and
		// only_dest exists only here.
		TestSupport.reset(TestSupport.POSTGRES_URL,
				"CREATE TABLE items (id INT PRIMARY KEY, qty INT, name VARCHAR(20), price NUMERIC(10,4), d DATE, ts TIMESTAMP, note VARCHAR(20), dest_col INT)",
				"INSERT INTO items VALUES (1, 7, 'A', 1.0004, '2024-01-01', '2024-01-01 10:00:01', 'x', 0), (2, 6, 'b', 2.5100, '2024-01-05', '2024-01-01 10:00:05', 'y', 0),"
						+ " (9, 1, 'nine', 9.5, '2024-01-09', '2024-01-09 10:00:00', 'n', 0), (10, 1, 'ten', 10, '2024-01-10', '2024-01-10 10:00:00', 't', 0),"
						+ " (12, 1, 'dest', 1, NULL, NULL, NULL, 0)",
				"CREATE TABLE keyed (id INT PRIMARY KEY, line INT)", "INSERT INTO keyed VALUES (2, 2)", "CREATE TABLE only_dest (id INT PRIMARY KEY)",
				"CREATE TABLE wide (id BIGINT PRIMARY KEY, qty INT)", "INSERT INTO wide VALUES (1, 6), (9007199254740992, 1)");
		// With float-precision 3, row 1's 1.0000 against 1.0004 passes while row 2's 2.5000
		// against 2.5100 is reported. With timestamp-diff-in-seconds 2, row 1's one-second gap
		// passes and row 2's five-second gap is reported.
		Path baseDir = TestSupport.baseDir("data { float-precision = 3, timestamp-diff-in-seconds = 2 }");
		assertEquals(0, TestSupport.run(baseDir));
		// Name a against A is reported, so values compare with case by default. keyed gives only
		// PRIMARY_KEYS_DIFFERENT and no row diffs. wide pairs key 1.0 with 1 and reports qty,
		// while its two large keys, one apart, each appear as missing on the other side.
		assertEquals(List.of("items COLUMN_NOT_PRESENT_IN_DESTINATION  src_col", "items COLUMN_NOT_PRESENT_IN_SOURCE  dest_col", "items VALUE_NOT_EQUAL 1 name",
				"items VALUE_NOT_EQUAL 1 qty", "items VALUE_NOT_EQUAL 2 d", "items VALUE_NOT_EQUAL 2 note", "items VALUE_NOT_EQUAL 2 price", "items VALUE_NOT_EQUAL 2 ts",
				"items VALUE_NOT_PRESENT_IN_DESTINATION 11 -", "items VALUE_NOT_PRESENT_IN_SOURCE 12 -", "keyed PRIMARY_KEYS_DIFFERENT  -", "only_dest TABLE_NOT_PRESENT_IN_SOURCE  -",
				"only_src TABLE_NOT_PRESENT_IN_DESTINATION  -", "wide VALUE_NOT_EQUAL 1.0 qty", "wide VALUE_NOT_PRESENT_IN_DESTINATION 9007199254740993.0 -",
				"wide VALUE_NOT_PRESENT_IN_SOURCE 9007199254740992 -"), summary(TestSupport.diffs(baseDir, "datadiff")));
		// No --compare option was given, and the same run's schema diffs list only_src as
		// MISSING_TABLE.
		assertTrue(TestSupport.has(TestSupport.diffs(baseDir, "schemadiff"), "MISSING_TABLE", "only_src"));
	}

	@Test
	public void rulesDatatypesAndColumnsPerTable() throws Exception {
		// Source and destination names differ by case, by a leading space, and as NULL against an
		// empty string; every date and qty differ too.
		String[] rows = {"INSERT INTO people VALUES (1, 'Ann', '2024-01-01', 1), (2, ' Bob', '2024-01-01', 1), (3, NULL, '2024-01-01', 1)",
				"INSERT INTO people VALUES (1, 'ann', '2024-02-01', 2), (2, 'Bob', '2024-02-01', 2), (3, '', '2024-02-01', 2)"};
		TestSupport.reset(TestSupport.MARIADB_URL, "CREATE TABLE people " + TABLE, "CREATE TABLE others " + TABLE, rows[0], rows[0].replace("people", "others"));
		TestSupport.reset(TestSupport.POSTGRES_URL, "CREATE TABLE people " + TABLE, "CREATE TABLE others " + TABLE, rows[1], rows[1].replace("people", "others"));
		// The three rules apply to people only, and DATE columns are left out everywhere. others
		// is limited to name and d, so with d dropped each of its rows differs by name, while
		// people reports only qty.
		Path baseDir = TestSupport.baseDir("data.rule-group = [{ rules = [case-sensitive, ignore-leading-trailing-spaces, null-to-empty-mapping], \"include\" = [people] }]\n"
				+ "data.datatypes.exclude = [DATE]\ncommon.table.include = [{ name = others, columns = [name, d] }]");
		// --compare data keeps the run to the data side.
		assertEquals(0, TestSupport.run(baseDir, "--compare", "data"));
		assertEquals(List.of("others VALUE_NOT_EQUAL 1 name", "others VALUE_NOT_EQUAL 2 name", "others VALUE_NOT_EQUAL 3 name", "people VALUE_NOT_EQUAL 1 qty",
				"people VALUE_NOT_EQUAL 2 qty", "people VALUE_NOT_EQUAL 3 qty"), summary(TestSupport.diffs(baseDir, "datadiff")));

		// A fresh base directory that includes only INTEGER: the databases are unchanged, and the
		// first run's rules and column limits are gone, so qty alone is compared in both tables.
		baseDir = TestSupport.baseDir("data.datatypes.include = [INTEGER]");
		assertEquals(0, TestSupport.run(baseDir, "--compare", "data"));
		assertEquals(List.of("others VALUE_NOT_EQUAL 1 qty", "others VALUE_NOT_EQUAL 2 qty", "others VALUE_NOT_EQUAL 3 qty", "people VALUE_NOT_EQUAL 1 qty",
				"people VALUE_NOT_EQUAL 2 qty", "people VALUE_NOT_EQUAL 3 qty"), summary(TestSupport.diffs(baseDir, "datadiff")));
	}

	@Test
	public void piiHandlerMasksUnequalValuesInTheTableZip() throws Exception {
		TestSupport.reset(TestSupport.MARIADB_URL, "CREATE TABLE people " + TABLE, "INSERT INTO people VALUES (1, 'Ann', NULL, 1)");
		// The destination's qty is BIGINT, so the table also differs in schema besides the unequal
		// name.
		TestSupport.reset(TestSupport.POSTGRES_URL, "CREATE TABLE people " + TABLE.replace("qty INT", "qty BIGINT"), "INSERT INTO people VALUES (1, 'Eve', NULL, 1)");
		for (boolean mask : new boolean[] {true, false}) {
			// The handler is named by class in the settings, and mask-pii turns its masking on or
			// off for the run.
			Path baseDir = TestSupport.baseDir("data { pii-handler = " + MaskingPIIHandler.class.getName() + ", mask-pii = " + mask + " }");
			// --format table writes one zip under diff, with an entry per table and comparison
			// kind.
			assertEquals(0, TestSupport.run(baseDir, "--format", "table"));
			List<String> entries = new ArrayList<>();
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Files.list(baseDir.resolve("diff")).findFirst().get()))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					// Each entry is parsed straight off the zip stream and prefixed with its name
					// for the assertions.
					entries.add(entry.getName() + " " + JsonParser.parseReader(new InputStreamReader(zip, StandardCharsets.UTF_8)));
				}
			}
			// Natural order puts people.data before people.schema.
			entries.sort(null);
			assertEquals(2, entries.size());
			// Masking replaces both values of the unequal name with ***; without it, the raw Ann
			// and Eve appear.
			assertTrue(entries.get(0), entries.get(0).startsWith("people.data [{\"diffType\":\"VALUE_NOT_EQUAL\",\"primaryKey\":\"1\",\"column\":\"name\","
					+ (mask ? "\"sourceValue\":\"***\",\"destValue\":\"***\"" : "\"sourceValue\":\"Ann\",\"destValue\":\"Eve\"")));
			assertTrue(entries.get(1), entries.get(1).startsWith("people.schema ["));
		}
	}

	@Test
	public void diffFileNameNamesTheDataDiffFile() throws Exception {
		TestSupport.reset(TestSupport.MARIADB_URL, "CREATE TABLE people " + TABLE, "INSERT INTO people VALUES (1, 'Ann', NULL, 1)");
		// Row 1 exists only in the source, which gives a single VALUE_NOT_PRESENT_IN_DESTINATION
		// diff.
		TestSupport.reset(TestSupport.POSTGRES_URL, "CREATE TABLE people " + TABLE);
		// diff-file-name renames the data diff file, which is then read back as rows.json.
		Path baseDir = TestSupport.baseDir("data.diff-file-name = rows");
		assertEquals(0, TestSupport.run(baseDir, "--compare", "data"));
		assertEquals(List.of("people VALUE_NOT_PRESENT_IN_DESTINATION 1 -"), summary(TestSupport.diffs(baseDir, "rows.json")));
	}
}
