/*
 * Helpers for the end-to-end tests, which run DBAnalyzer from the MariaDB source to the PostgreSQL
 * destination on the local test databases. A test first calls reset on each database to empty it
 * and load its fixture rows. It then makes a settings folder with baseDir and calls run or
 * runFrom. These write the two connection properties files into that folder and pass them to
 * DBAnalyzer.run as command-line options. Afterwards diffs reads the JSON diff files the run left
 * in the folder's diff directory, and has searches them.
 */
package com.zoho.dbanalyzer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test databases started by .ci/databases: MariaDB dbanalyzer_src and PostgreSQL dbanalyzer_dest
 * and dbanalyzer_src on loopback, user dbanalyzer / dbanalyzer.
 */
public class TestSupport {

	public static final String MARIADB_URL = "jdbc:mysql://127.0.0.1:3306/dbanalyzer_src";
	public static final String POSTGRES_URL = "jdbc:postgresql://127.0.0.1:5432/dbanalyzer_dest";
	/**
	 * Same PostgreSQL server as POSTGRES_URL but the dbanalyzer_src database, so a run with a
	 * PostgreSQL source reads from a different database than it writes to.
	 */
	public static final String POSTGRES_SRC_URL = "jdbc:postgresql://127.0.0.1:5432/dbanalyzer_src";

	/**
	 * A base directory whose conf/db_analyzer.conf holds the given settings.
	 */
	public static Path baseDir(String settings) throws IOException {
		// Every call makes a new temporary folder, so tests never share settings, properties files
		// or diff output; the folder is not deleted afterwards.
		Path baseDir = Files.createTempDirectory("dbanalyzer");
		Files.createDirectories(baseDir.resolve("conf"));
		Files.writeString(baseDir.resolve("conf/db_analyzer.conf"), settings);
		return baseDir;
	}

	/**
	 * Only the base directory is set, so the configuration has no source or destination connection
	 * parameters.
	 */
	public static DBAnalyzerConfig config(String settings) throws Exception {
		return new DBAnalyzerConfig.ConfigBuilder().setBaseDir(baseDir(settings).toString()).build();
	}

	/**
	 * The user name and maxsize=4 are fixed. Writing again under the same name replaces the
	 * earlier file. The returned path is what the --source-db-params and --dest-db-params options
	 * take.
	 */
	public static String properties(Path dir, String name, String url, String password) throws IOException {
		Path file = dir.resolve(name);
		Files.writeString(file, "url=" + url + "\nusername=dbanalyzer\npassword=" + password + "\nmaxsize=4\n");
		return file.toString();
	}

	/**
	 * Runs the command from MariaDB to the PostgreSQL destination with the given extra options.
	 */
	public static int run(Path baseDir, String... options) throws IOException {
		return runFrom(baseDir, "mysql", MARIADB_URL, options);
	}

	public static int runFrom(Path baseDir, String sourceDb, String sourceUrl, String... options) throws IOException {
		// The destination is always PostgreSQL dbanalyzer_dest, and both properties files are
		// written into the same base directory the run uses.
		List<String> args = new ArrayList<>(List.of("--source-db", sourceDb, "--source-db-params", properties(baseDir, "src.properties", sourceUrl, "dbanalyzer"),
				"--dest-db", "postgres", "--dest-db-params", properties(baseDir, "dest.properties", POSTGRES_URL, "dbanalyzer"), "--base-dir", baseDir.toString(),
				"--console-mode", "silent"));
		// Extra options go after the fixed ones.
		args.addAll(List.of(options));
		return DBAnalyzer.run(args.toArray(new String[0]));
	}

	/**
	 * Drops every table of the database, then runs the statements.
	 */
	public static void reset(String url, String... statements) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url, "dbanalyzer", "dbanalyzer"); Statement statement = connection.createStatement()) {
			// MariaDB is reached through the jdbc:mysql driver prefix, so any other URL is treated
			// as PostgreSQL.
			if (url.startsWith("jdbc:mysql")) {
				List<String> tables = new ArrayList<>();
				// Only objects of type TABLE in the current catalog are listed, so views are left
				// in place.
				try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[] {"TABLE"})) {
					while (rs.next()) {
						// Backquoting keeps names that are reserved words or hold special
						// characters usable in the DROP statement.
						tables.add("`" + rs.getString("TABLE_NAME") + "`");
					}
				}
				// With foreign key checks off, tables can be dropped in any order even when others
				// still reference them. The checks are turned back on before the fixture
				// statements run.
				statement.execute("SET FOREIGN_KEY_CHECKS = 0");
				for (String table : tables) {
					statement.execute("DROP TABLE " + table);
				}
				statement.execute("SET FOREIGN_KEY_CHECKS = 1");
			} else {
				// Dropping the public schema with CASCADE removes every table and dependent object
				// at once, and the schema is then recreated empty.
				statement.execute("DROP SCHEMA public CASCADE");
				statement.execute("CREATE SCHEMA public");
			}
			// Statements run in the given order; the first one that fails throws SQLException and
			// the rest are skipped.
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * The diffs of every JSON file under the diff folder, each as its compact JSON text.
	 */
	public static List<String> diffs(Path baseDir, String prefix) throws IOException {
		List<String> diffs = new ArrayList<>();
		// Files.list is not recursive, and it throws IOException when the run left no diff folder.
		try (Stream<Path> files = Files.list(baseDir.resolve("diff"))) {
			// Files are matched only by name prefix, in the order the file system lists them, so
			// the order of diffs across files is not fixed. Each matched file must hold a JSON
			// array, or getAsJsonArray throws.
			for (Path file : files.filter(path -> path.getFileName().toString().startsWith(prefix)).collect(Collectors.toList())) {
				JsonArray array = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
				for (JsonElement element : array) {
					// Gson's toString gives compact JSON without spaces, which is the form the
					// fragments passed to has must be written in.
					diffs.add(element.toString());
				}
			}
		}
		return diffs;
	}

	/**
	 * Whether one diff holds all the given fragments of JSON text.
	 */
	public static boolean has(List<String> diffs, String... fragments) {
		// All fragments must occur in the same diff. For diffs {"a":1} and {"b":2}, the fragments
		// "a" and "b" give false. Matching is by plain substring.
		return diffs.stream().anyMatch(diff -> Stream.of(fragments).allMatch(diff::contains));
	}
}
