/*
 * Compares one table's schema between a source and a destination database and records each
 * difference through the inherited addDiff writer path. compare() runs compareTables. That reports
 * a one-sided table as extra or missing; otherwise it checks the primary key, then the columns,
 * and then foreign keys, unique keys and indexes when the table's rules allow each. The primary
 * key step fills srcPKColumns and destPKColumns, which the column step reads, so that order must
 * hold. Each kind of object is matched by name from the source side first, and destination-only
 * entries are then compared against a null source. A SQLException raised during the run is logged
 * and turned into a TABLE_COMPARISON_SKIPPED diff.
 */
package com.zoho.dbanalyzer.compare.schema.database;

import com.zoho.database.model.Column;
import com.zoho.database.model.ForeignKey;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.database.model.UniqueKey;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.schema.DiffGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves one table pair; either table may be null, but the constructor needs at least
 * one to read the table name.
 */
public class DatabaseDiffGenerator extends DiffGenerator {

	private static final Logger LOGGER = Logger.getLogger(DatabaseDiffGenerator.class.getName());
	
	private final Table srcTable;
	private final Table destTable;
	private final String tableName;
	private final DBType srcDBType;
	private final DBType dstDBType;
	/**
	 * Filled by comparePKColumns and read for each column to decide key membership; the lists only
	 * grow, so a second compare on the same instance would append the names again.
	 */
	private final List<String> srcPKColumns = new ArrayList<String>();
	private final List<String> destPKColumns = new ArrayList<>();
	
	private final DBComparatorObject comparatorObj;
	private final List<TableRule> rulesToApply;
	/**
	 * When null every column is compared; otherwise only columns whose names match an entry,
	 * ignoring case.
	 */
	private final Set<String> columnsToCompare;
	
	public DatabaseDiffGenerator(Table srcTable, DBType srcType, Table destTable, DBType dstType, DBComparatorObject comparatorObj, Set<String> columnsToCompare, List<TableRule> rulesToApply) {
		// Throws NullPointerException when both tables are null.
		this.tableName = srcTable != null ? srcTable.name() : destTable.name();
		this.srcTable = srcTable;
		this.destTable = destTable;
		this.srcDBType = srcType;
		this.dstDBType = dstType;
		this.comparatorObj = comparatorObj;
		this.columnsToCompare = columnsToCompare;
		this.rulesToApply = rulesToApply;
	}

	@Override
	public void compare() throws SQLException {
		try {
			compareTables();
		} 
		catch(SQLException e) {
			LOGGER.log(Level.SEVERE, "Error during schema comparison for table :: {0}", tableName);
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// The exception is not rethrown, so compare returns normally; diffs already added
			// before the failure stay recorded alongside this marker.
			addDiff(new SchemaDiff(tableName, SchemaDiffType.TABLE_COMPARISON_SKIPPED, "", ""));
		}
	}
	
	private void compareTables() throws SQLException {
		// A table on one side only is reported as missing or extra, as the run reports it.
		if(srcTable == null || destTable == null) {
			addDiff(new SchemaDiff(tableName, srcTable == null ? SchemaDiffType.EXTRA_TABLE : SchemaDiffType.MISSING_TABLE, srcTable == null ? "" : tableName,
					destTable == null ? "" : tableName));
			return;
		}
		LOGGER.log(Level.FINE, "Started validating PK columns of the table {0}", tableName);
		// Must run before compareColumns, which reads the key name lists filled here; an absent
		// primary key is passed as null.
		comparePKColumns(srcTable.primaryKey().orElse(null), destTable.primaryKey().orElse(null), srcDBType, dstDBType);
		
		compareColumns();
		
		if(compare("foreignkey")) {
			compareForeignKeys(srcTable, destTable);
		}
		
		if(compare("uniquekey")) {
			compareUnique();
		}
		
		if(compare("index")) {
			compareIndex();
		}
	}
	
	private void comparePKColumns(PrimaryKey sourcePk, PrimaryKey destPk, DBType srcDBType, DBType dstDBType) {
		
		List<String> srcColumns = sourcePk != null ? sourcePk.pkColumnNames() : null;
		List<String> dstColumns = destPk != null ? destPk.pkColumnNames() : null;
		
		// The key name lists below are collected whether or not the primarykey rule is enabled,
		// because column comparison needs key membership in every case.
		if(compare("primarykey")) {
			addDiff(DatabaseComparatorUtil.comparePKColumns(sourcePk, destPk, srcDBType, dstDBType));
		}
		if(srcColumns != null) {
			srcPKColumns.addAll(srcColumns);
		}
		if(dstColumns != null) {
			destPKColumns.addAll(dstColumns);
		}
	}
	
	private void compareColumns() {
		LOGGER.log(Level.FINE, "Started validating table columns {0}", tableName);
		
		Map<String, Integer> sourceColumnVsMaxSize = null;
		Map<String, Integer> destColumnVsMaxSize = null;

		// Per-column maximum sizes are parsed only for a Postgres side and only when isMickey
		// holds; otherwise the maps stay null and are passed on as null.
		if((srcDBType == DBType.POSTGRES) && isMickey()) {
			sourceColumnVsMaxSize = parseCCGetMaxSize(srcTable);
		}
		if((dstDBType == DBType.POSTGRES) && isMickey()) {
			destColumnVsMaxSize = parseCCGetMaxSize(destTable);
		}
		
		List<String> comparedColumnNames = new ArrayList<>();
		// Source columns drive the first pass, and each compared name is kept in lower case so the
		// second pass can skip destination columns already handled.
		for(Column srcColumn : srcTable.columns()) {
			
			// Example: with columnsToCompare {"ID"}, a source column "id" passes the filter and
			// "name" is skipped.
			if(columnsToCompare != null && columnsToCompare.stream().noneMatch(srcColumn.name()::equalsIgnoreCase)) {
				continue;
			}
			
			comparedColumnNames.add(srcColumn.name().toLowerCase());
			
			// A destination without this column yields null, which is passed on to the comparison.
			Column destCol = destTable.column(srcColumn.name()).orElse(null);

			compareColumns(srcColumn, destCol, sourceColumnVsMaxSize, destColumnVsMaxSize);
		}
		// The second pass handles only destination columns not seen in the first pass that also
		// pass the same filter.
		for(Column destColumn : destTable.columns()) {
			if(comparedColumnNames.contains(destColumn.name().toLowerCase())) {
				continue;
			}
			if(columnsToCompare == null || columnsToCompare.stream().anyMatch(destColumn.name()::equalsIgnoreCase)) {

				Column srcColumn = srcTable.column(destColumn.name()).orElse(null);
				compareColumns(srcColumn, destColumn, sourceColumnVsMaxSize, destColumnVsMaxSize);
			}
		}
	}
	
	private void compareColumns(Column srcColumn, Column destColumn, Map<String, Integer> sourceColumnVsMaxSize, Map<String, Integer> destColumnVsMaxSize) {
		
		// Both callers supply at least one non-null column, so the name comes from whichever side
		// exists.
		String columnName = srcColumn != null ? srcColumn.name() : destColumn.name();
		LOGGER.log(Level.FINE, "Comparing column :: {0}, for table ::{1}", new String[] { columnName, tableName });
		
		// An absent column passes a null type; max length counts only when both sides report it
		// comparable.
		boolean isSourceColumnMaxLengthComparable = comparatorObj.getConfigObj().getInputConf().getSchema()
				.getMaxlengthComparable().isMaxLengthComparable(srcDBType, srcColumn != null ? srcColumn.type() : null);

		boolean isDestColumnMaxLengthComparable = comparatorObj.getConfigObj().getInputConf().getSchema()
				.getMaxlengthComparable().isMaxLengthComparable(dstDBType, destColumn != null ? destColumn.type() : null);

		boolean isMaxLengthComparable = isSourceColumnMaxLengthComparable && isDestColumnMaxLengthComparable;
		// Locale.ENGLISH keeps the upper-casing independent of the default locale, so type names
		// such as "int" stay "INT" under a Turkish locale.
		String srcDataType = srcColumn != null ? srcColumn.type().toUpperCase(Locale.ENGLISH) : null;
		String dstDataType = destColumn != null ? destColumn.type().toUpperCase(Locale.ENGLISH) : null;

		// whether the column is part of the primary key in source and in destination
		final boolean srcColumnIsPK = srcPKColumns.stream().anyMatch(columnName::equalsIgnoreCase);
		final boolean dstColumnIsPK = destPKColumns.stream().anyMatch(columnName::equalsIgnoreCase);
		// Always false when both sides share a DB type, since contains short-circuits before
		// consulting the configured equivalences.
		boolean isSrcDataTypeHaveRelevantDestDataType = contains(srcDBType, srcDataType, dstDBType, dstDataType);
		
		addDiff(DatabaseComparatorUtil.compareColumns(srcColumn, destColumn, srcDBType, dstDBType, srcColumnIsPK,
				dstColumnIsPK, isMaxLengthComparable, isSrcDataTypeHaveRelevantDestDataType, sourceColumnVsMaxSize,
				destColumnVsMaxSize));
	}
	
	//-------------------------------
	// foreign key
	//-------------------------------

	
	private void compareForeignKeys(Table srcTable, Table destTable) throws SQLException {
		LOGGER.log(Level.FINE, "Started validating FKeys of the table {0}", tableName);

		// Case-insensitive, so a destination key "FK_A" counts as already compared when the source
		// had "fk_a".
		Set<String> comparedFKs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		for(ForeignKey srcFK : srcTable.foreignKeys()) {

			String srcFKName = srcFK.name();

			//add to comparedFKs list to exclude the fkeys which are available both in srcFKeys and destFKeys.
			//at last comparedFKs list will have all the source foreignKey names and remaining fkeys in destFkeys are compared with it.
			comparedFKs.add(srcFKName);

			ForeignKey destFK = destTable.foreignKey(srcFKName).orElse(null);
			compareForeignKey(srcFK, destFK);
		}

		for(ForeignKey destFK : destTable.foreignKeys()) {

			String destFKName = destFK.name();

			if(comparedFKs.contains(destFKName)) {
				continue;
			}
			
			ForeignKey srcFK = srcTable.foreignKey(destFKName).orElse(null);
			compareForeignKey(srcFK, destFK);
		}
	}
	
	private void compareForeignKey(ForeignKey srcFK, ForeignKey destFK) throws SQLException {

		// For MSSQL, when the foreign key has an empty constraint name,
		// a connection to that database is opened and passed for the comparison.
		try (Connection srcConn = srcDBType == DBType.MSSQL && srcFK != null && srcFK.constraint().equals("")
				? comparatorObj.getSourceDataSource().getConnection() : null;
				Connection dstConn = dstDBType == DBType.MSSQL && destFK != null && destFK.constraint().equals("")
				? comparatorObj.getDestinationDataSource().getConnection() : null) {
			// Connections opened above are closed as soon as this one comparison returns;
			// try-with-resources accepts null resources and skips closing them.
			addDiff(DatabaseComparatorUtil.compareForeignKey(srcFK, destFK, srcDBType, dstDBType, srcConn, dstConn, isMickey()));
		}
	}
	
	//-------------------------------
	// index
	//-------------------------------
	
	private void compareIndex() {
		LOGGER.log(Level.FINE, "Started validating Indexes table {0}", tableName);

		// Case-insensitive like the foreign key set, so index names differing only in case are
		// compared once.
		Set<String> comparedIndexNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for(Index srcIndex : srcTable.indexes()) {
			comparedIndexNames.add(srcIndex.name());

			Index destIndex = destTable.index(srcIndex.name()).orElse(null);
			
			addDiff(DatabaseComparatorUtil.compareIndex(srcIndex, destIndex));
		}
		for(Index destIndex : destTable.indexes()) {
			if(comparedIndexNames.contains(destIndex.name())) {
				continue;
			}
			Index srcIndex = srcTable.index(destIndex.name()).orElse(null);
			addDiff(DatabaseComparatorUtil.compareIndex(srcIndex, destIndex));
		}
	}
	
	//-------------------------------
	// unique key
	//-------------------------------
	
	private void compareUnique() {
		LOGGER.log(Level.FINE, "Started validating Indexes table {0}", tableName);

		// Unique keys follow the same two-pass name matching as indexes, again ignoring case.
		Set<String> comparedUKNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for(UniqueKey srcUk : srcTable.uniqueKeys()) {
			comparedUKNames.add(srcUk.name());

			UniqueKey destUk = destTable.uniqueKey(srcUk.name()).orElse(null);
			addDiff(DatabaseComparatorUtil.compareUK(srcUk, destUk));
		}
		for(UniqueKey destUk : destTable.uniqueKeys()) {
			if(comparedUKNames.contains(destUk.name())) {
				continue;
			}

			UniqueKey srcUk = srcTable.uniqueKey(destUk.name()).orElse(null);
			addDiff(DatabaseComparatorUtil.compareUK(srcUk, destUk));
		}
	}
	
	private boolean contains(DBType srcDB, String srcDataType, DBType destDB, String destDataType) {
		// Example: POSTGRES to MSSQL asks the datatype comparison config whether srcDataType maps
		// to destDataType; POSTGRES to POSTGRES returns false without asking.
		return srcDB != destDB && comparatorObj.getConfigObj().getInputConf().getSchema().getDatatypeComparison().isSourceHaveEquivalentDestDatatype(srcDB, srcDataType, destDB, destDataType);
	}
	
	private void addDiff(SchemaDiff schemaDiff) {
		// Every diff goes to the comparator's file writer under this table's name, with an empty
		// string as the last argument.
		addDiff(schemaDiff, comparatorObj.getDbFileWriter(), tableName, "");
	}
	
	private void addDiff(List<SchemaDiff> diffList) {
		// A null list adds nothing.
		if (diffList != null) {
			for (SchemaDiff diff : diffList) {
				addDiff(diff);
			}
		}
	}
	
	private boolean compare(final String constraint) {
		// Checks the given constraint name against this table's rules through the inherited rule
		// check.
		return compare(rulesToApply, constraint);
	}
	
	private boolean isMickey() {
		// True only when comparatorObj's runtime class is a subclass of DBComparatorObject rather
		// than DBComparatorObject itself.
		return !comparatorObj.getClass().equals(DBComparatorObject.class);
	}
}
