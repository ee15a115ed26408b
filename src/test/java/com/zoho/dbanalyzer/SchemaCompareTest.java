/*
 * End-to-end and direct tests of the schema comparison. createTables fills a source and a
 * destination database once for the class, with tables that differ in known ways. Most tests run
 * the analyzer with different settings or arguments and look for diff types and values in the
 * schema diff output. The last tests build a DBAnalyzerConfig in code through schemaConfig and
 * drive DBComparatorObject, DatabaseDiffGenerator and DBAnalyzer.compare without the command line.
 * postgresAgainstPostgresReportsThePrimaryKeyName prepares a further source database of its own.
 */
package com.zoho.dbanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.dbanalyzer.compare.schema.database.DatabaseDiffGenerator;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SchemaCompareTest {

	@BeforeClass
	public static void createTables() throws Exception {
		// Source side: customers has a unique key on email, NOT NULL on name and a region default
		// of eu. orders has a two-column key, an index and a foreign key to customers with ON
		// DELETE CASCADE. only_src exists only here.
		TestSupport.reset(TestSupport.MARIADB_URL,
				"CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL, email VARCHAR(100), region VARCHAR(10) DEFAULT 'eu', code INT, UNIQUE KEY uk_email (email))",
				"CREATE TABLE orders (id INT, line INT, customer_id INT, total DECIMAL(10,2), src_only INT, PRIMARY KEY (id, line), KEY idx_orders_customer (customer_id),"
						+ " CONSTRAINT fk_orders_customer FOREIGN KEY (customer_id) REFERENCES customers(id) ON DELETE CASCADE)",
				"CREATE TABLE only_src (id INT PRIMARY KEY)");
		// Destination side: regions exists only here. customers widens name to 60 yet limits it to
		// 50 by CHECK, allows null names, drops the unique key, adds an index, defaults region to
		// us and makes code a varchar. orders keys on id alone, has dest_only instead of src_only
		// and points its foreign key at regions.
		TestSupport.reset(TestSupport.POSTGRES_URL, "CREATE TABLE regions (id INT PRIMARY KEY)",
				"CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(60) CHECK (char_length(name) <= 50), email VARCHAR(100), region VARCHAR(10) DEFAULT 'us', code VARCHAR(10))",
				"CREATE INDEX idx_customers_name ON customers(name)",
				"CREATE TABLE orders (id INT PRIMARY KEY, line INT, customer_id INT, total NUMERIC(10,2), dest_only INT,"
						+ " CONSTRAINT fk_orders_customer FOREIGN KEY (customer_id) REFERENCES regions(id))",
				"CREATE INDEX idx_orders_customer ON orders(customer_id)", "CREATE TABLE only_dest (id INT PRIMARY KEY)");
	}

	@Test
	public void mariaDbAgainstPostgres() throws Exception {
		// An empty override keeps every default setting.
		Path baseDir = TestSupport.baseDir("");
		assertEquals(0, TestSupport.run(baseDir, "--compare", "schema"));
		List<String> diffs = TestSupport.diffs(baseDir, "schemadiff");
		assertTrue(TestSupport.has(diffs, "MISSING_TABLE", "only_src"));
		assertTrue(TestSupport.has(diffs, "EXTRA_TABLE", "only_dest"));
		// code is INT on one side and varchar on the other, and the diff carries both type names
		// as they are reported.
		assertTrue(TestSupport.has(diffs, "COLUMN_DATA_TYPE", "\"code\"", "\"INT\"", "\"varchar\""));
		// The diff carries the source's 50 and the destination's declared 60, unlike the last
		// test, where no COLUMN_MAX_SIZE appears.
		assertTrue(TestSupport.has(diffs, "COLUMN_MAX_SIZE", "\"name\"", ":50", ":60"));
		assertTrue(TestSupport.has(diffs, "COLUMN_DEFAULT_VALUE", "\"region\""));
		assertTrue(TestSupport.has(diffs, "COLUMN_NULLABLE", "\"name\""));
		assertTrue(TestSupport.has(diffs, "MISSING_COLUMN", "src_only"));
		assertTrue(TestSupport.has(diffs, "EXTRA_COLUMN", "dest_only"));
		// The source key id,line against the destination key on id alone.
		assertTrue(TestSupport.has(diffs, "PRIMARY_KEY_COLUMNS", "id,line"));
		assertTrue(TestSupport.has(diffs, "FK_PARENT_TABLE", "\"customers\"", "\"regions\""));
		// The destination's foreign key has no ON DELETE clause and is reported as NO ACTION.
		assertTrue(TestSupport.has(diffs, "FK_DELETE_RULE", "CASCADE", "NO ACTION"));
		assertTrue(TestSupport.has(diffs, "MISSING_UNIQUEKEY", "uk_email"));
		assertTrue(TestSupport.has(diffs, "EXTRA_INDEXKEY", "idx_customers_name"));
		// INT and INT4 are equivalent; primary key names differ by database type
		assertFalse(TestSupport.has(diffs, "COLUMN_DATA_TYPE", "\"id\""));
		assertFalse(TestSupport.has(diffs, "PRIMARY_KEY_NAME"));
		// Thirteen diffs are asserted above, so the count of 14 allows exactly one more; any diff
		// added or lost breaks it.
		assertEquals(14, diffs.size());
	}

	@Test
	public void settingsDropTablesRulesAndColumns() throws Exception {
		// The common table settings drop ONLY_SRC by name despite its case, regions by name and
		// only_dest by pattern, and they limit orders to id and total. The first rule group gives
		// every table but customers all four key rules; the second gives customers uniquekey
		// alone.
		Path baseDir = TestSupport.baseDir("common.table { exclude = [ONLY_SRC, regions], exclude-pattern = [\"only_d.*\"], \"include\" = [{ name = orders, columns = [id, total] }] }\n"
				+ "schema.rule-group = [{ rules = [primarykey, foreignkey, uniquekey, index], exclude = [customers] }, { rules = [uniquekey], \"include\" = [customers] }]");
		assertEquals(0, TestSupport.run(baseDir, "--compare", "schema"));
		List<String> diffs = TestSupport.diffs(baseDir, "schemadiff");
		assertFalse(TestSupport.has(diffs, "EXTRA_TABLE"));
		assertFalse(TestSupport.has(diffs, "MISSING_TABLE"));
		// No index diffs appear, because customers lacks the index rule and its extra index goes
		// unreported.
		assertFalse(TestSupport.has(diffs, "INDEXKEY"));
		// The uniquekey rule from the second group still reports the unique key that customers
		// lacks on the destination.
		assertTrue(TestSupport.has(diffs, "MISSING_UNIQUEKEY", "uk_email"));
		// src_only is outside the included orders columns, so its missing column is not reported.
		assertFalse(TestSupport.has(diffs, "src_only"));
		// orders gets the primary key rule from the first group.
		assertTrue(TestSupport.has(diffs, "PRIMARY_KEY_COLUMNS", "\"orders\""));
	}

	@Test
	public void tableFormatZipsOneTextFilePerTable() throws Exception {
		Path baseDir = TestSupport.baseDir("");
		// --format table with --extension txt writes a single zip under diff.
		assertEquals(0, TestSupport.run(baseDir, "--compare", "schema", "--format", "table", "--extension", "txt"));
		Path zip = Files.list(baseDir.resolve("diff")).findFirst().get();
		assertTrue(zip.toString().endsWith(".zip"));
		Set<String> entries = new TreeSet<>();
		try (ZipInputStream stream = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry()) {
				entries.add(entry.getName());
				// Each entry is a text file beginning with Module.
				assertTrue(new String(stream.readAllBytes()).startsWith("Module"));
			}
		}
		// There is an entry for every table of either side, those on one side only included; the
		// TreeSet sorts them.
		assertEquals("[customers.schema, only_dest.schema, only_src.schema, orders.schema, regions.schema]", entries.toString());
	}

	@Test
	public void failedConnectionEndsWithExitOneAndNoDiff() throws Exception {
		Path baseDir = TestSupport.baseDir("");
		// The source properties are written with wrong where the destination's carry dbanalyzer,
		// so the source connection fails; run is called directly to get its exit code.
		int exitCode = DBAnalyzer.run(new String[] {"--source-db", "mysql", "--source-db-params", TestSupport.properties(baseDir, "src.properties", TestSupport.MARIADB_URL, "wrong"),
				"--dest-db", "postgres", "--dest-db-params", TestSupport.properties(baseDir, "dest.properties", TestSupport.POSTGRES_URL, "dbanalyzer"), "--base-dir",
				baseDir.toString()});
		assertEquals(1, exitCode);
		// A failed connection leaves no diff folder behind.
		assertFalse(Files.exists(baseDir.resolve("diff")));
	}

	@Test
	public void postgresAgainstPostgresReportsThePrimaryKeyName() throws Exception {
		// A second source database gets regions with its key named regions_key, while the
		// destination's regions has the key name PostgreSQL gives by default, regions_pkey.
		TestSupport.reset(TestSupport.POSTGRES_SRC_URL, "CREATE TABLE regions (id INT, CONSTRAINT regions_key PRIMARY KEY (id))");
		// The full-match pattern excludes every table whose name does not begin with regions,
		// leaving regions alone to compare.
		Path baseDir = TestSupport.baseDir("common.table.exclude-pattern = [\"(?!regions).*\"]");
		assertEquals(0, TestSupport.runFrom(baseDir, "postgres", TestSupport.POSTGRES_SRC_URL, "--compare", "schema"));
		// Between two databases of the same type the key name is compared, whereas the mixed run
		// above asserts no PRIMARY_KEY_NAME. The exact JSON also pins the field order and the
		// empty module.
		assertEquals(List.of("{\"diffType\":\"PRIMARY_KEY_NAME\",\"name\":\"regions_key\",\"source\":\"regions_key\",\"destination\":\"regions_pkey\",\"table\":\"regions\",\"module\":\"\"}"),
				TestSupport.diffs(baseDir, "schemadiff"));
	}

	private static DBAnalyzerConfig schemaConfig(Path baseDir) throws Exception {
		// Builds in code the config that the command line would give: a mysql source, a postgres
		// destination, schema comparison only, silent progress, and customers as the only table.
		return new DBAnalyzerConfig.ConfigBuilder().setSourceDB("mysql")
				.setSourceDBParamsPath(TestSupport.properties(baseDir, "src.properties", TestSupport.MARIADB_URL, "dbanalyzer")).setDestDB("postgres")
				.setDestDBParamsPath(TestSupport.properties(baseDir, "dest.properties", TestSupport.POSTGRES_URL, "dbanalyzer")).setCompare("schema").setConsoleMode("silent")
				.setBaseDir(baseDir.toString()).setTablesToInclude(Set.of("customers")).build();
	}

	@Test
	public void generatorReportsATableOfOneSideOnly() throws Exception {
		Path baseDir = TestSupport.baseDir("");
		DBComparatorObject comparator = new DBComparatorObject(schemaConfig(baseDir));
		// The generator is built directly for only_dest, taken from the destination database, with
		// null for three arguments; its EXTRA_TABLE diff has an empty source name.
		new DatabaseDiffGenerator(null, DBType.MYSQL, comparator.getDestinationDatabase().table("only_dest").get(), DBType.POSTGRES, comparator, null, null).compare();
		// Pending schema diffs are written out before the file is read.
		comparator.getDbFileWriter().addPendingSchemaDiffsToFile();
		assertEquals(List.of("{\"diffType\":\"EXTRA_TABLE\",\"name\":\"only_dest\",\"source\":\"\",\"destination\":\"only_dest\",\"table\":\"only_dest\",\"module\":\"\"}"),
				TestSupport.diffs(baseDir, "schemadiff"));
	}

	@Test
	public void subclassTakesMaxSizesFromCheckClausesOfTheIncludedTables() throws Exception {
		Path baseDir = TestSupport.baseDir("");
		// DBAnalyzer.compare runs an empty anonymous subclass of DBComparatorObject on the
		// customers-only config.
		DBAnalyzer.compare(new DBComparatorObject(schemaConfig(baseDir)) { });
		List<String> diffs = TestSupport.diffs(baseDir, "schemadiff");
		assertTrue(TestSupport.has(diffs, "COLUMN_NULLABLE", "\"name\""));
		// No COLUMN_MAX_SIZE appears, unlike the 50 against 60 of the default run, while the
		// nullability difference on name remains.
		assertFalse(TestSupport.has(diffs, "COLUMN_MAX_SIZE"));
		// only_src lies outside the included tables, so no MISSING_TABLE is reported.
		assertFalse(TestSupport.has(diffs, "MISSING_TABLE"));
	}
}
