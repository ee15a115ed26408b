/*
 * Command-line entry that parses flag/value pairs, builds the configuration, and compares a source
 * and a destination database. The schema comparison runs first and then the data comparison, each
 * writing through the comparator's single shared diff writer. `run` turns any failure into exit
 * code 1, with the message on the error stream. `forEachTable` hands every table name to a fixed
 * thread pool and waits, so a kind's pending diffs are flushed only after all its tables finish.
 * Data tables are read by two key-ordered queries and walked together by DataCompareHandler.
 */
package com.zoho.dbanalyzer;

import com.zoho.database.model.Column;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.compare.schema.database.DatabaseDiffGenerator;
import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.data.utils.DataCompareHandler;
import com.zoho.dbanalyzer.data.utils.DatabaseUtil;
import com.zoho.dbanalyzer.io.ConsoleOut;
import com.zoho.dbanalyzer.io.DiffWriter;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.schema.DiffGenerator;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The command: compares the schema and the data of a source and a destination database and writes
 * what differs to diff files.
 */
public class DBAnalyzer {

	private static final Logger LOGGER = Logger.getLogger(DBAnalyzer.class.getName());
	/**
	 * parseOptions rejects a run lacking any of these. The optional ones reach the builder as null
	 * when absent, except --base-dir, which defaults to the current directory.
	 */
	private static final List<String> REQUIRED_OPTIONS = List.of("--source-db", "--source-db-params", "--dest-db", "--dest-db-params");
	/**
	 * Every accepted flag; anything else in a flag position fails parseOptions, and the error
	 * message lists these in this order.
	 */
	private static final List<String> OPTIONS = List.of("--source-db", "--source-db-params", "--dest-db", "--dest-db-params", "--compare", "--format", "--extension",
			"--console-mode", "--base-dir");

	public static void main(String[] args) {
		// The code from run becomes the process status, so scripts can test for 0 or 1.
		System.exit(run(args));
	}

	/**
	 * Runs one comparison as the command does and returns its exit code: 0 when the diffs are
	 * written, 1 after printing the problem on the error stream.
	 */
	public static int run(String[] args) {
		try {
			Map<String, String> options = parseOptions(args);
			DBAnalyzerConfig config = new DBAnalyzerConfig.ConfigBuilder().setSourceDB(options.get("--source-db")).setSourceDBParamsPath(options.get("--source-db-params"))
					.setDestDB(options.get("--dest-db")).setDestDBParamsPath(options.get("--dest-db-params")).setCompare(options.get("--compare"))
					.setFileWriterFormat(options.get("--format")).setFileExtension(options.get("--extension")).setConsoleMode(options.get("--console-mode"))
					.setBaseDir(options.getOrDefault("--base-dir", ".")).build();
			// Constructing the comparator connects to both databases and loads their models, so
			// connection failures surface here and land in the catch below.
			compare(new DBComparatorObject(config));
			// The path is made absolute and normalized, so a relative diff directory such as
			// ./out/../diffs prints as the full path ending in /diffs.
			ConsoleOut.println("Diffs are written to " + new File(config.getDiffDirPath()).getAbsoluteFile().toPath().normalize());
			return 0;
		} catch (Exception e) {
			// The stack trace is logged only at FINE. The user sees just the message, or the
			// exception's toString when it has no message, such as a bare NullPointerException.
			LOGGER.log(Level.FINE, "Comparison failed", e);
			ConsoleOut.println(ConsoleOut.ERR, "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
			return 1;
		}
	}

	/**
	 * Reads the arguments as pairs, so {"--source-db","mysql","--dest-db","postgres"} gives two
	 * entries; a repeated flag keeps its last value.
	 */
	private static Map<String, String> parseOptions(String[] args) {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i < args.length; i += 2) {
			// The index always advances by two, so an odd trailing flag fails here, and a value
			// that looks like a flag is still taken as a value.
			if (!OPTIONS.contains(args[i]) || i + 1 == args.length) {
				throw new IllegalArgumentException("Unknown option or option without a value: " + args[i] + ". Options: " + String.join(" ", OPTIONS));
			}
			options.put(args[i], args[i + 1]);
		}
		// Checked after all pairs are read, so the order of flags does not matter.
		for (String option : REQUIRED_OPTIONS) {
			if (!options.containsKey(option)) {
				throw new IllegalArgumentException("Missing option " + option);
			}
		}
		return options;
	}

	/**
	 * Runs the comparisons that the configuration turns on, table by table, and flushes the diff
	 * writer of each kind that ran.
	 */
	public static void compare(DBComparatorObject comparator) throws InterruptedException {
		// Schema runs completely, including its flush, before data starts; both switches are
		// static on DBAnalyzerConfig rather than read from the comparator's config.
		if (DBAnalyzerConfig.isSchemaCompare()) {
			forEachTable(comparator, true, DBAnalyzer::compareSchema);
			// Reached only after forEachTable has waited for every task, so all schema diffs
			// queued by the workers are present.
			comparator.getDbFileWriter().addPendingSchemaDiffsToFile();
		}
		if (DBAnalyzerConfig.isDataCompare()) {
			forEachTable(comparator, false, DBAnalyzer::compareData);
			comparator.getDbFileWriter().addPendingDataDiffsToFile();
		}
	}

	/**
	 * Common shape of compareSchema and compareData, so forEachTable can run either; the columns
	 * and rules arguments are null when the maps hold no entry for the table.
	 */
	private interface TableComparison {
		void compare(DBComparatorObject comparator, String tableName, boolean inSource, boolean inDestination, Set<String> columnsToCompare, List<TableRule> rulesToApply)
				throws Exception;
	}

	/**
	 * Compares every table of either side, ignoring case, with its columns and rules, on the
	 * configured number of threads and reports each table done.
	 */
	private static void forEachTable(DBComparatorObject comparator, boolean forSchema, TableComparison comparison) throws InterruptedException {
		String kind = forSchema ? "schema" : "data";
		// Both maps are looked up per table below; a table without an entry gets null.
		Map<String, Set<String>> columnsToCompare = comparator.getColumnsToCompare(comparator.getConfigObj().getInputConf(), forSchema, comparator.getSourceDatabase(),
				comparator.getDestinationDatabase());
		Map<String, List<TableRule>> rulesToApply = comparator.getRulesToApply(comparator, forSchema);
		// Case-insensitive sets, so contains below finds ORDERS when the side lists Orders.
		Set<String> source = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		source.addAll(forSchema ? comparator.getSourceSchemaTablesToInclude() : comparator.getSourceDataTablesToInclude());
		Set<String> destination = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		destination.addAll(forSchema ? comparator.getDestinationSchemaTablesToInclude() : comparator.getDestinationDataTablesToInclude());
		Set<String> tables = new TreeSet<>(source);
		tables.addAll(destination);
		// Shared across workers, so each progress call gets a distinct count from 1 up to
		// tables.size().
		AtomicInteger done = new AtomicInteger();
		ExecutorService executor = Executors.newFixedThreadPool(DBAnalyzerConfig.getWorkerPoolSize());
		for (String tableName : tables) {
			executor.execute(() -> {
				try {
					comparison.compare(comparator, tableName, source.contains(tableName), destination.contains(tableName), columnsToCompare.get(tableName), rulesToApply.get(tableName));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error during " + kind + " comparison for table :: " + tableName, e);
				} finally {
					// In finally, so failed tables are counted too, and the last call reports done
					// equal to the total.
					comparator.getConfigObj().getProgressNotifier().tableDone(kind, tableName, done.incrementAndGet(), tables.size());
				}
			});
		}
		// shutdown stops new submissions; awaitTermination then blocks until every queued table
		// has finished, with no practical time limit.
		executor.shutdown();
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	}

	private static void compareSchema(DBComparatorObject comparator, String tableName, boolean inSource, boolean inDestination, Set<String> columnsToCompare,
			List<TableRule> rulesToApply) throws SQLException {
		DiffWriter writer = comparator.getDbFileWriter();
		// Absent from the destination means present in the source only, giving MISSING_TABLE with
		// the name on the source side; absent from the source gives EXTRA_TABLE.
		if (!inDestination) {
			DiffGenerator.addDiff(new SchemaDiff(tableName, SchemaDiffType.MISSING_TABLE, tableName, ""), writer, tableName, "");
		} else if (!inSource) {
			DiffGenerator.addDiff(new SchemaDiff(tableName, SchemaDiffType.EXTRA_TABLE, "", tableName), writer, tableName, "");
		} else {
			DBAnalyzerConfig config = comparator.getConfigObj();
			new DatabaseDiffGenerator(comparator.getSourceDatabase().table(tableName).get(), config.getSrcDbType(), comparator.getDestinationDatabase().table(tableName).get(),
					config.getDestDbType(), comparator, columnsToCompare, rulesToApply).compare();
		}
	}

	/**
	 * Checks the table, its key and its columns on both sides, then walks both sides' rows in
	 * source key order.
	 */
	private static void compareData(DBComparatorObject comparator, String tableName, boolean inSource, boolean inDestination, Set<String> columnsToInclude,
			List<TableRule> rulesToApply) {
		DiffWriter writer = comparator.getDbFileWriter();
		// A table on one side only yields one table-level diff naming the side it lacks, and no
		// row comparison.
		if (!inDestination || !inSource) {
			writer.writeDiffToFile(new DataDiff(tableName, new StringBuilder(), inSource ? DataDiffType.TABLE_NOT_PRESENT_IN_DESTINATION : DataDiffType.TABLE_NOT_PRESENT_IN_SOURCE, null, null, null));
			return;
		}
		Table srcTable = comparator.getSourceDatabase().table(tableName).get();
		Table destTable = comparator.getDestinationDatabase().table(tableName).get();
		List<String> srcKeys = DatabaseUtil.getPrimaryKeys(tableName, comparator.getSourceDatabase());
		List<String> destKeys = DatabaseUtil.getPrimaryKeys(tableName, comparator.getDestinationDatabase());
		// Keys are compared as comma-joined names, ignoring case but not order: [id, ts] and [ts,
		// id] differ. Rows can't be matched then, so only PRIMARY_KEYS_DIFFERENT is written.
		if (!String.join(",", srcKeys).equalsIgnoreCase(String.join(",", destKeys))) {
			writer.writeDiffToFile(new DataDiff(tableName, new StringBuilder(), DataDiffType.PRIMARY_KEYS_DIFFERENT, null, String.join(",", srcKeys), String.join(",", destKeys)));
			return;
		}
		// With no configured columns, every column name from either table is used, deduplicated
		// ignoring case.
		Collection<String> candidates = columnsToInclude != null ? columnsToInclude
				: Stream.concat(srcTable.columns().stream(), destTable.columns().stream()).map(Column::name).collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
		// An empty list keeps all types; otherwise a column is kept only when its source
		// java.sql.Types code is listed.
		List<Integer> typesToInclude = comparator.getConfigObj().getDataTypesToIncludeForDataCompare();
		List<String> columns = new ArrayList<>();
		for (String column : candidates) {
			// A column missing on either side is reported and left out of the queries.
			if (srcTable.column(column).isEmpty() || destTable.column(column).isEmpty()) {
				DataDiffType type = srcTable.column(column).isEmpty() ? DataDiffType.COLUMN_NOT_PRESENT_IN_SOURCE : DataDiffType.COLUMN_NOT_PRESENT_IN_DESTINATION;
				writer.writeDiffToFile(new DataDiff(tableName, new StringBuilder(), type, column, null, null));
			} else if (typesToInclude.isEmpty() || typesToInclude.contains(srcTable.column(column).get().sqlType())) {
				// The source model's spelling of the name is used.
				columns.add(srcTable.column(column).get().name());
			}
		}
		// Rows fetched per round trip on both sides, taken from the data section's in-memory row
		// size.
		int fetchSize = comparator.getConfigObj().getInputConf().getData().getInMemoryRowSize();
		// Each side gets its own connection and statement, all closed by try-with-resources when
		// the table is done, even on failure.
		try (Connection srcConnection = comparator.getSourceDataSource().getConnection(); Connection destConnection = comparator.getDestinationDataSource().getConnection();
				Statement srcStatement = srcConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				Statement destStatement = destConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			srcStatement.setFetchSize(fetchSize);
			destStatement.setFetchSize(fetchSize);
			try (ResultSet srcRecords = srcStatement.executeQuery(selectQuery(srcConnection, srcTable, srcKeys, columns));
					ResultSet destRecords = destStatement.executeQuery(selectQuery(destConnection, destTable, srcKeys, columns))) {
				new DataCompareHandler(comparator, srcRecords, destRecords, rulesToApply).compareData(srcTable.name(), columns);
			}
		} catch (SQLException e) {
			// An SQL failure for one table is logged and recorded as TABLE_COMPARISON_SKIPPED
			// instead of aborting the run.
			LOGGER.log(Level.SEVERE, "Error during data comparison for table :: " + tableName, e);
			writer.writeDiffToFile(new DataDiff(tableName, new StringBuilder(), DataDiffType.TABLE_COMPARISON_SKIPPED, null, null, null));
		}
	}

	/**
	 * Selects the key and the compared columns of the table, ordered by the key, with identifiers
	 * quoted as the driver quotes them.
	 */
	private static String selectQuery(Connection connection, Table table, List<String> keys, List<String> columns) throws SQLException {
		// JDBC drivers report a single space when they don't support quoting; trimming turns that
		// into an empty string, so names go unquoted.
		String quote = connection.getMetaData().getIdentifierQuoteString().trim();
		// Keys come first, then the compared columns, each in the table's own spelling when the
		// model has it. distinct drops a key repeated among the columns: keys [id] with columns
		// [id, name] give `id`, `name` with MySQL backticks.
		List<String> names = Stream.concat(keys.stream(), columns.stream()).map(name -> quote + table.column(name).map(Column::name).orElse(name) + quote).distinct()
				.collect(Collectors.toList());
		String query = "SELECT " + String.join(", ", names) + " FROM " + quote + table.name() + quote;
		// Without a key there is no ORDER BY; otherwise the first keys.size() names are the sort,
		// for example SELECT `id`, `name` FROM `t` ORDER BY `id`.
		return keys.isEmpty() ? query : query + " ORDER BY " + String.join(", ", names.subList(0, keys.size()));
	}
}
